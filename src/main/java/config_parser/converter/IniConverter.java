/*
 * Renders parsed configuration entries as INI-style text, one "key-value" line per entry, joined
 * by newlines. toIni drops the ua and ec keys, orders the rest, and hands each entry to
 * valueDescriptionToLine. That method picks one of three formats by what KeyHelper reports about
 * the key: a type symbol with user and password for UA keys, a hex form of the first sub-value for
 * WS/WK keys, and dot-joined sub-values otherwise.
 */
package config_parser.converter;

import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.parser.KeyHelper;
import config_parser.parser.ParserHelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class IniConverter {

    private static final Set<String> excludedKeys = new HashSet<>(Arrays.asList("ua", "ec"));

    /**
     * Orders sub-value entries by ascending index so joined output follows position rather than
     * HashMap iteration order.
     */
    private static Comparator<Map.Entry<Integer, SubValue>> getSubValueComparator(){
        return (o1, o2) -> o1.getKey().compareTo(o2.getKey());
    }

    private static String valueDescriptionToLine(ValueDescription valueDescription){
        String key = valueDescription.getKey();
        if (KeyHelper.isUAKey(key)){
            int subvaluesCount = valueDescription.getSubValues().size();

            // With fewer than three sub-values, user and password are left empty and the line is
            // just the key followed by "-.".
            if (subvaluesCount >= 3) {
                SubValue type = (SubValue)valueDescription.getSubValues().get(1);
                SubValue userName = (SubValue)valueDescription.getSubValues().get(2);
                SubValue password = (SubValue)valueDescription.getSubValues().get(3);
                String typeSymbol;
                // Type codes 1-7 map to a prefix character; code 1 and any unknown code give no
                // prefix. E.g. type 3, user "a", password "b" yields "key-*a.b".
                switch (type.getValue()) {
                    case "1":
                        typeSymbol = "";
                        break;
                    case "2":
                        typeSymbol = "!";
                        break;
                    case "3":
                        typeSymbol = "*";
                        break;
                    case "4":
                        typeSymbol = "#";
                        break;
                    case "5":
                        typeSymbol = "@";
                        break;
                    case "6":
                        typeSymbol = "%";
                        break;
                    case "7":
                        typeSymbol = "&";
                        break;
                    default:
                        typeSymbol = "";
                }

                String value = typeSymbol + userName.getValue() + "." + password.getValue();
                return key + "-" + value;
            } else {
                return key + "-.";
            }
        }

        // The generic branch also takes WS/WK keys with no sub-values, so get(1) in the else
        // branch always finds an entry.
        if (!(KeyHelper.isWSKey(key) || KeyHelper.isWKKey(key)) || valueDescription.getSubValues().isEmpty()) {
            // Dots inside values become commas because a dot separates sub-values; e.g. values
            // "1.5" and "x" give "key-1,5.x".
            String value = (String) valueDescription.getSubValues()
                    .entrySet().stream()
                    .sorted(getSubValueComparator())
                    .map(it -> it
                            .getValue()
                            .getValue()
                            .replace(".", ","))
                    .collect(Collectors.joining(".")) ;
            return key + "-" + value;
        }else {
            // sub value indices start at 1
            SubValue first = (SubValue)valueDescription.getSubValues().get(1);
            // Only the first sub-value is written, and this line ends with a carriage return ahead
            // of the newline joiner.
            return key + "-" + ParserHelper.convertToHex(first.getValue()) + "\r";
        }
    }

    public static String toIni(Map<String, ValueDescription> configMap){
        return configMap
                .values().stream()
                .filter(valueDescription -> !excludedKeys.contains(valueDescription.getKey()))
                .sorted((vd1, vd2) -> {
                        String key1 = vd1.getKey();
                        String key2 = vd2.getKey();
                        // Numeric ordering applies only when both keys are longer than two
                        // characters, share their first two characters and both suffixes parse as
                        // int; e.g. ab2 sorts before ab10. Otherwise plain string comparison
                        // decides.
                        if (key1.length() > 2 && key2.length() > 2) {
                            String keyPart1 = key1.substring(0, 2);
                            String keyPart2 = key2.substring(0, 2);
                            if (keyPart1.equals(keyPart2)) {
                                try {
                                    int keyNumber1 = Integer.parseInt(key1.substring(2));
                                    int keyNumber2 = Integer.parseInt(key2.substring(2));
                                    return Integer.compare(keyNumber1, keyNumber2);
                                } catch (NumberFormatException ignored) {}
                            }
                        }

                        return vd1.getKey().compareTo(vd2.getKey());
                })
                .map(valueDescription -> valueDescriptionToLine(valueDescription) )
                .collect(Collectors.joining("\n"));
    }

}
