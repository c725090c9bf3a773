/*
 * Collects the numbers of configuration keys that start with "ua" in any case and whose sub-value
 * keyed 3 holds a non-blank password, then can join such a set into a comma-separated string.
 */
package config_parser.parser;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ActiveUAKeysParser {


    private static boolean hasPass(ValueDescription valueDescription) {
        // A missing sub-value 3 is treated as empty text, so the key counts as having no password.
        SubValue defaultValue = new SubValue("", FieldType.TEXT);
        String value = valueDescription
                .getSubValues()
                .getOrDefault(3, defaultValue)
                .getValue();

        boolean isEmpty = value == null || value.isEmpty();
        boolean isBlank = value == null || value.trim().isEmpty();

        // Text of only whitespace, such as "  ", fails the trimmed check and counts as no
        // password.
        return !isEmpty && !isBlank;
    }


    public static Set<Integer> getActiveKeysIndexes(Map<String, ValueDescription> allKeys) {
        Set<Integer> activeKeys = new HashSet<>();
        allKeys.entrySet().stream()
                .filter(stringValueDescriptionEntry -> stringValueDescriptionEntry.getKey().toLowerCase().startsWith("ua"))
                .filter(entry -> hasPass(entry.getValue()))
                //filter UA keys which has password field
                .map(activeKey -> activeKey.getKey().toLowerCase().replace("ua", ""))
                //remove UA part from key
                .forEach(key -> {
                    // Keys whose remainder is not an integer, such as "ua1x", are silently
                    // dropped.
                    try {
                        Integer index = Integer.parseInt(key);
                        activeKeys.add(index);
                    } catch (Exception ignore) {
                    }
                });
        return activeKeys;
    }

    /**
     * The output order follows the set's iteration order, which need not be numeric.
     */
    public static String setToStr(Set<Integer> set) {
        return set.stream()
                .map(Object::toString)
                .collect(Collectors.joining(","));
    }
}
