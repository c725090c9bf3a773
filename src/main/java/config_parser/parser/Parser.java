/*
 * Turns a configuration text made of "key-value" lines into a map of typed ValueDescription
 * entries, keyed by lowercase key. parseConfig first normalises the text through ParserHelper. It
 * then scans it twice with regexes: once for plain lines, then for ranged lines that expand into
 * one key per number. Each key is normalised by processKeyNumber and classified by parseValue,
 * which checks the constant key lists, a switch of fixed keys and the KeyHelper predicates in that
 * order, and builds one or more entries through ParserHelper. Lines whose key is unknown or whose
 * value fails to parse add nothing, and a state from ParserHelper finally overrides "ec" unless it
 * equals 3.
 */
package config_parser.parser;

import config_parser.ValueDescription;
import config_parser.exception.IncorrectDoubleParamsException;
import config_parser.exception.IncorrectParamsCountException;
import config_parser.exception.KeyNotFoundException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static config_parser.FieldType.*;
import static config_parser.parser.ParserHelper.listOf;

/**
 * All members are static, and each parseConfig call builds its own map, so calls share only the
 * constant key lists below.
 */
public class Parser {

    /**
     * Matches one plain line. Group 1 is the key: Latin or Cyrillic letters or '!', then optional
     * digits. After a dash, group 2 is the rest of the line, up to optional carriage returns and a
     * required '\n'. Java's '.' stops at line terminators, so a value never spans lines, and text
     * after the last '\n' cannot match.
     */
    private static final String REGEXP_TEXT_END_LINE = "([a-zA-Zа-яА-ЯёЁ!]+[\\d]*)-(.*)[\r]*\n";
    /**
     * Matches a ranged line such as "ks1:3-x": letters (group 1), start number (group 2), a colon,
     * end number (group 3), a dash and the value (group 4). The colon between two numbers is
     * required, which a plain "ks1-x" key does not have.
     */
    private static final String REGEXP_TEXT_END_LINE_SEMICOLON = "([a-zA-Zа-яА-ЯёЁ!]+)(\\d+)\\:(\\d+)-(.*)[\r]*\n";

    /**
     * Each list maps exact keys to one field type. parseValue tests them in declaration order, so
     * a key listed twice, like "oa" here and in the saturn text list, takes the first list's type.
     * contains compares whole strings, so keys must already be lowercase and normalised by
     * processKeyNumber.
     */
    private static final List<String> singleTextValueKeys = listOf("ks1", "ks2", "!!", "ph1", "ph2", "sc", "ii", "oa", "gl1", "gl2", "gp1", "gp2", "ma", "jupiter", "td", "ec", "uk");
    /**
     * "xo" is classified INT here, before parseValue ever reaches KeyHelper.isXOKey.
     */
    private static final List<String> singleNumberValueKeys = listOf("ct1", "ct2", "ca", "xo", "al", "om", "el", "bv", "st", "sd", "sp", "ut", "ti", "th", "te", "ha", "kr", "on", "km");
    private static final List<String> singleBooleanValueKeys = listOf("es", "em", "ci", "lf", "se", "br", "tb", "sm", "rf", "ir", "xxfa", "en", "dc");
    private static final List<String> singleHEXValueKeys = listOf("gi", "gk1", "gk2", "gk3", "gk4", "mb", "mp");
    private static final List<String> singleOneListIDValueKeys = listOf("ms", "mc", "pr", "rc", "ez", "im", "lc", "sg", "sk", "ds", "ie", "rd", "tu");
    private static final List<String> singleManyListIDsValueKey = listOf("sz", "r1");
    /**
     * "ga1" and "ga2" are classified IP_ADDR here, and this list is tested before
     * KeyHelper.isGAKey. So these two keys never reach the TEXT branch for ga keys, whatever that
     * predicate accepts.
     */
    private static final List<String> singleIPValueKeys = listOf("ip1", "ip2", "ip3", "ip4", "ga1", "ga2", "vc");

    // for saturn
    private static final List<String> saturnSingleTextValuesKeys = listOf("ks3", "bl", "ps", "sh1", "sh2", "hs", "os", "os1", "tn1", "mm", "bc", "oa");

    private static final List<String> saturnBooleanValuesKeys = listOf("fp", "fb", "gm1", "gm2", "ow");
    private static final List<String> saturnSingleOneListIDValueKeys = listOf("at1", "ep");
    private static final List<String> saturnSingleNumberValuesKeys = listOf("oz1", "oz2", "tp", "ed", "tw", "ul");

    // Drops leading zeros of the numeric suffix, e.g. "ks01" -> "ks1"
    static public String processKeyNumber(String key) {
        // [0]+ is greedy but backtracks so group 3 keeps at least one digit. "ks001" gives "ks" +
        // "1", and "ks00" gives "ks0". "ks10" does not match, because the first digit after the
        // letters must be 0, so it is returned unchanged. The pattern only knows Latin letters, so
        // Cyrillic keys and "!!" pass through as they are.
        final Pattern pattern = Pattern.compile("([a-zA-Z]+)([0]+)([0-9]+)");
        Matcher matcher = pattern.matcher(key);

        // find is unanchored, and the result is rebuilt from groups 1 and 3 alone. Any text before
        // or after the matched part is therefore not kept, e.g. "ks01a" becomes "ks1".
        if (matcher.find() && matcher.groupCount() >= 3) {
            String letters = matcher.group(1);
            String numbers = matcher.group(3);

            return letters + numbers;
        }

        return key;
    }

    /**
     * Returns a fresh map per call, holding the entries of every line that parsed. Failures inside
     * parseValue are swallowed per line. Range bounds, however, are parsed outside any try block,
     * so a bound too large for int throws NumberFormatException out of this method.
     */
    static public HashMap<String, ValueDescription> parseConfig(String configText) {
        HashMap<String, ValueDescription> parsedValues = new HashMap<>();

        // Both helper passes run before either regex scan, so the plain and ranged scans see the
        // same normalised text.
        String fixedConfigText = ParserHelper.replaceUOOText(configText);
        fixedConfigText = ParserHelper.checkLastLine(fixedConfigText);

        String regexp_text = REGEXP_TEXT_END_LINE;
        Pattern pattern = Pattern.compile(regexp_text);
        Matcher match = pattern.matcher(fixedConfigText);

        // Each find resumes after the previous match's newline, so lines are handled top to
        // bottom. A key seen again later overwrites the earlier entry in the map.
        while (match.find()) {

            try {
                // Lowercasing makes "KS1" and "ks1" the same key, which the exact string lists in
                // parseValue require.
                String key = match.group(1).toLowerCase();
                key = processKeyNumber(key);
                String value = match.group(2);
                // Only trailing whitespace is removed; spaces right after the dash stay. For
                // example, "ks1- ab  " yields the value " ab".
                value = value.replaceAll("\\s+$", "");

                // parseValue returns its whole array before anything is stored, so a line that
                // throws, including KeyNotFoundException for unknown keys, adds no entries; the
                // empty catch just moves on to the next match.
                ValueDescription[] parseValues = parseValue(key, value);
                Arrays.stream(parseValues).forEach(it -> {
                    // One line can produce several entries, e.g. the two parts of a double value.
                    // Each is stored under the key its description carries, and the previous value
                    // returned by put is not used.
                    ValueDescription description = parsedValues.put(it.getKey(), it);
                });
            } catch (Exception e) {
            }
        }

        // ranged keys like "xx1:5-value" expand to xx1..xx5
        regexp_text = REGEXP_TEXT_END_LINE_SEMICOLON;
        // This pass runs after the plain pass, so when a ranged line and a plain line produce the
        // same key, the ranged value wins.
        pattern = Pattern.compile(regexp_text);
        match = pattern.matcher(fixedConfigText);

        while (match.find()) {

            // Trace for "Ab1:3-x": the keys ab1, ab2 and ab3 each get value "x". If start exceeds
            // end, no keys are made. Bounds like "01" parse to 1, so generated keys carry no
            // leading zeros.
            for (int i = Integer.parseInt(match.group(2)); i <= Integer.parseInt(match.group(3)); i++) {
                String key = match.group(1).toLowerCase() + i;

                try {
                    key = processKeyNumber(key);
                    String value = match.group(4);
                    value = value.replaceAll("\\s+$", "");

                    ValueDescription[] parseValues = parseValue(key, value);
                    Arrays.stream(parseValues).forEach(it -> {
                        ValueDescription description = parsedValues.put(it.getKey(), it);
                    });
                } catch (Exception e) {
                }
            }
        }


        // The state is derived only from the set of keys collected by both passes, so it must run
        // after them.
        int configParseState = ParserHelper.getConfigParseState(parsedValues.keySet());

        // Any state other than 3 is stored as an INT "ec", replacing a parsed "ec" (which
        // parseValue types as TEXT). With state 3, "ec" stays as the config gave it, or absent.
        if (configParseState!=3) {
            ValueDescription newECValue = new ValueDescription("ec", String.valueOf(configParseState), INT);

            if (parsedValues.containsKey("ec")) {
                parsedValues.replace("ec", newECValue);
            } else {
                parsedValues.put("ec", newECValue);

            }
        }

        return parsedValues;
    }

    /**
     * Expects a lowercase, zero-normalised key and a right-trimmed value, and returns one or more
     * descriptions. The checks run in a fixed order and the first that accepts the key decides.
     * Single-value branches store the raw string with a type tag and do no validation here. An
     * unmatched key ends in KeyNotFoundException; the other declared exceptions come from the
     * ParserHelper parsers.
     */
    static ValueDescription[] parseValue(String key, String value) throws KeyNotFoundException, IncorrectDoubleParamsException, IncorrectParamsCountException {

        if (singleTextValueKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }
        if (singleNumberValueKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, INT));
        }
        if (singleBooleanValueKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }
        if (singleHEXValueKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, HEX));
        }
        if (singleOneListIDValueKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, SINGLE_ID));
        }
        if (singleManyListIDsValueKey.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, MULTIPLY_ID));
        }
        if (singleIPValueKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, IP_ADDR));
        }

        // for saturn
        if (saturnSingleTextValuesKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }

        if (saturnBooleanValuesKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }
        if (saturnSingleOneListIDValueKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, SINGLE_ID));
        }
        if (saturnSingleNumberValuesKeys.contains(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, INT));
        }

        // Fixed keys whose value has two parts are split by splitValue and parsed against the pair
        // of field types given, one type per part. Any key not listed falls through the empty
        // default to the KeyHelper checks.
        switch (key) {
            case "cb1":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                INT,
                                TEXT)
                );
            case "cb2":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                INT,
                                TEXT)
                );
            case "cm":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                SINGLE_ID,
                                INT)
                );
            case "oh":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                INT,
                                INT)
                );
            case "sa":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                IP_ADDR,
                                INT)
                );
            case "dp":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                SINGLE_ID,
                                INT)
                );
            case "gd":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                INT,
                                INT)
                );
            case "gt":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                INT,
                                INT)
                );
            case "oc1":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                SINGLE_ID,
                                INT)
                );
            case "oc2":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                SINGLE_ID,
                                INT)
                );
            case "tc1":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                TEXT,
                                TEXT)
                );
            case "rm":
                // The exact key "rm" is caught here and uses the same parser as the isRMKey family
                // below; "rz" likewise matches the isRZKey branch.
                return ParserHelper.parseRMValue(key, value);
            case "rz":
                return ParserHelper.parseRZValue(key, value);
            case "zs":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                TEXT,
                                TEXT)
                );
            case "fc":
                return ParserHelper.parseDoubleValue(key,
                        ParserHelper.splitValue(value),
                        ParserHelper.arrayOf(
                                SINGLE_ID,
                                INT)
                );
            case "wk":
                // wk and ws values are decoded from hex by convertFromHex, and the decoded string
                // is stored as TEXT.
                return ParserHelper.arrayOf(new ValueDescription(key, ParserHelper.convertFromHex(value), TEXT));
            case "ws":
                return ParserHelper.arrayOf(new ValueDescription(key, ParserHelper.convertFromHex(value), TEXT));
            default:
        }

        // gs
        if (KeyHelper.isGSKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INET_ADDR,
                            INT)
            );
        }
        // lm
        if (KeyHelper.isLMKey(key)) {
            // lm and lr keys use parseLMValue instead of parseDoubleValue, with the same SINGLE_ID
            // and INT pair.
            return ParserHelper.parseLMValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            SINGLE_ID,
                            INT)
            );
        }
        // rm
        if (KeyHelper.isRMKey(key)) {
            return ParserHelper.parseRMValue(key, value);
        }
        // sn
        if (KeyHelper.isSNKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            SINGLE_ID,
                            TEXT)
            );
        }
        if (KeyHelper.isSUKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            MULTIPLY_ID,
                            TEXT)
            );
        }
        // dn
        if (KeyHelper.isDNKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            SINGLE_ID,
                            TEXT)
            );
        }

        // uz
        if (KeyHelper.isUZKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, MULTIPLY_ID));
        }
        // ua
        if (KeyHelper.isUAKey(key)) {
            // ua values go unsplit to their own parser, as do rz, zn and yz below; each helper
            // splits the raw string itself.
            return ParserHelper.parseUAValue(key, value);
        }
        // ta
        if (KeyHelper.isTAKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        // tf
        if (KeyHelper.isTFKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        //tz
        if (KeyHelper.isTZKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, INT));
        }
        //rz
        if (KeyHelper.isRZKey(key)) {
            return ParserHelper.parseRZValue(key, value);
        }
        //zn
        if (KeyHelper.isZNKey(key)) {
            return ParserHelper.parseZNValue(key, value);
        }
        //lr
        if (KeyHelper.isLRKey(key)) {
            return ParserHelper.parseLMValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            SINGLE_ID,
                            INT)
            );
        }
        //le
        if (KeyHelper.isLEKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        // rl
        if (KeyHelper.isRLKey(key)) {
            // rl keys have their own parser, fed the split value and a SINGLE_ID, TEXT type pair.
            return ParserHelper.parseRLKey(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            SINGLE_ID,
                            TEXT)
            );
        }
        //ra
        if (KeyHelper.isRAKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        //zm
        if (KeyHelper.isZMKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        //rk
        if (KeyHelper.isRKKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        //ru
        if (KeyHelper.isRUKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        //rb
        if (KeyHelper.isRBKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        //yz
        if (KeyHelper.isYZKey(key)) {
            return ParserHelper.parseYZValue(key, value);
        }
        //pz
        if (KeyHelper.isPZKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }

        // ld
        if (KeyHelper.isLDKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }


        // xo
        if (KeyHelper.isXOKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, INT));
        }
        // la
        if (KeyHelper.isLAKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }
        // ga
        if (KeyHelper.isGAKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }
        // gl
        if (KeyHelper.isGLKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }
        // gp
        if (KeyHelper.isGPKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }
        // ur
        if (KeyHelper.isURKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, INT));
        }
        // or
        if (KeyHelper.isORKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }

        if (KeyHelper.isOGKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }
        if (KeyHelper.isOTKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }
        if (KeyHelper.isOFKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }
        if (KeyHelper.isOBKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }
        if (KeyHelper.isLWKey(key)) {
            // lw is the only branch here that expects three parts, typed SINGLE_ID, INT and TEXT.
            return ParserHelper.parseTripleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            SINGLE_ID,
                            INT,
                            TEXT)
            );
        }
        if (KeyHelper.isOIKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }

        // oe
        if (KeyHelper.isOEKey(key)) {
            // oe and zr take an INT first part followed by a MULTIPLY_ID list.
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            MULTIPLY_ID)
            );
        }
        //lb
        if (KeyHelper.isLBKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }
        //zr
        if (KeyHelper.isZRKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            MULTIPLY_ID)
            );
        }
        //oo
        if (KeyHelper.isOOKey(key)) {
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            INT,
                            INT)
            );
        }
        // oq
        if (KeyHelper.isOQKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, MULTIPLY_ID));
        }
        // so
        if (KeyHelper.isSOKey(key)) {
            // Both parts of an so value are MULTIPLY_ID lists.
            return ParserHelper.parseDoubleValue(key,
                    ParserHelper.splitValue(value),
                    ParserHelper.arrayOf(
                            MULTIPLY_ID,
                            MULTIPLY_ID)
            );
        }
        if (KeyHelper.isNFKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, BOOLEAN));
        }
        if (KeyHelper.isSRKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }
        if (KeyHelper.isRIKey(key)) {
            return ParserHelper.arrayOf(new ValueDescription(key, value, TEXT));
        }

        // wa
        if (KeyHelper.isWAKey(key)) {
            // wa receives the raw value with three types, TEXT, HEX and INT, and splits it inside
            // parseWAKey.
            return ParserHelper.parseWAKey(key, value, ParserHelper.arrayOf(TEXT, HEX, INT));
        }

        //radiochannel "xx" keys
        if (RadiochannelXXKeysParser.isXXKey(key)) {
            // The radiochannel parser builds a single description from the split value, which is
            // then wrapped in a one-element array like the other branches.
            return ParserHelper.arrayOf(RadiochannelXXKeysParser.parseKey(key, ParserHelper.splitValue(value)));
        }

        // Reached only when every check above rejected the key. parseConfig catches this
        // exception, so an unknown key simply adds no entry.
        throw new KeyNotFoundException(key);
    }
}
