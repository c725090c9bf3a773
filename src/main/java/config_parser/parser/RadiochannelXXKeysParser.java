/*
 * Turns a configuration key that starts with "xx", plus its already split value strings, into a
 * ValueDescription. The two-argument parseKey asks KeyHelper predicates in a fixed order which key
 * family applies, and the first match picks a per-key method. Each per-key method only fixes an
 * ordered array of FieldType values. The private three-argument parseKey then pairs the value
 * strings with those types by position. Every method is static, nothing is shared between calls,
 * and each call builds a fresh result.
 */
package config_parser.parser;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.exception.IncorrectParamsCountException;
import config_parser.exception.KeyNotFoundException;

public class RadiochannelXXKeysParser {

    /**
     * Only a non-null key with the lowercase "xx" prefix and at least one more character passes.
     * So "xx" alone returns false, and "XXcc" fails because startsWith is case-sensitive.
     */
    public static boolean isXXKey(String key) {
        return key != null && key.startsWith("xx") && key.length() > 2;
    }

    /**
     * Branches are tried top to bottom and the first true predicate wins, so reordering them can
     * change which field layout a key gets.
     */
    public static ValueDescription parseKey(String key, String[] values) throws IncorrectParamsCountException, KeyNotFoundException {
        if (KeyHelper.isXXADKey(key)) {
            return parseXXAD(key, values);
        } else if (KeyHelper.isXXCCKey(key) || key.toLowerCase().equals("xxcc")) {
            return parseXXCC(key, values);
        } else if (KeyHelper.isXXNRKey(key)) {
            return parseXXNRKey(key, values);
        } else if (KeyHelper.isXXNUKey(key) || key.toLowerCase().equals("xxnu")) {
            return parseXXNUKey(key, values);
        } else if (KeyHelper.isXXLTKey(key)) {
            return parseXXLTKey(key, values);
        } else if (KeyHelper.isXXPGKey(key)) {
            return parseXXPGKey(key, values);
        } else if (KeyHelper.isXXMNKey(key) || key.toLowerCase().equals("xxmn")) {
            return parseXXMNKey(key, values);
        } else if (KeyHelper.isXXDRKey(key)) {
            return parseXXDRKey(key, values);
        } else if (KeyHelper.isXXNBKey(key)) {
            return parseXXNBKey(key, values);
        } else if (KeyHelper.isXXDSKey(key)) {
            return parseXXDS_Key(key, values);
        } else if (KeyHelper.isXXTSKey(key)) {
            return parseXXTSKey(key, values);
        } else if (KeyHelper.isXXSSKey(key)) {
            return parseXXSSKey(key, values);
        } else if (KeyHelper.isXXHSKey(key)) {
            return parseXXHSKey(key, values);
        } else if (KeyHelper.isXXRTKey(key)) {
            return parseXXRTKey(key, values);
        } else if (KeyHelper.isXXKBKey(key)) {
            return parseXXKBKey(key, values);
        } else if (KeyHelper.isXXFAKey(key)) {
            return parseXXFAKey(key, values);
        } else {
            // Reached when no branch above matched; the key is handed to the exception as given.
            throw new KeyNotFoundException(key);
        }
    }

    // xxAD
    public static ValueDescription parseXXAD(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT};
        // Passing a FieldType array selects the private three-argument parseKey rather than the
        // dispatching overload. Every per-key method below relies on this.
        return parseKey(key, values, fields);
    }

    // xxCC
    public static ValueDescription parseXXCC(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.INT, FieldType.INT};
        return parseKey(key, values, fields);
    }

    // xxNB
    public static ValueDescription parseXXNBKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.INT, FieldType.MULTIPLY_ID};
        return parseKey(key, values, fields);
    }

    // xxNR
    public static ValueDescription parseXXNRKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.INT, FieldType.TEXT};
        return parseKey(key, values, fields);
    }

    // xxNU
    public static ValueDescription parseXXNUKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.INT, FieldType.TEXT};
        return parseKey(key, values, fields);
    }

    // xxLT
    public static ValueDescription parseXXLTKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.BOOLEAN};
        return parseKey(key, values, fields);
    }

    // xxPGKey
    public static ValueDescription parseXXPGKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.INT};
        return parseKey(key, values, fields);
    }

    // xxMN
    public static ValueDescription parseXXMNKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.INT};
        return parseKey(key, values, fields);
    }

    // xxDR
    public static ValueDescription parseXXDRKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.INT, FieldType.INT};
        return parseKey(key, values, fields);
    }

    // xxTS

    public static ValueDescription parseXXTSKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.TEXT, FieldType.TEXT};
        return parseKey(key, values, fields);
    }

    // xxDSKey

    public static ValueDescription parseXXDS_Key(String key, String[] values) throws IncorrectParamsCountException {
        // xxDS needs at least six values: positions 0, 2 and 5 are read as INT and positions 1, 3
        // and 4 as TEXT.
        FieldType[] fields = {
                FieldType.INT,
                FieldType.TEXT,
                FieldType.INT,
                FieldType.TEXT,
                FieldType.TEXT,
                FieldType.INT
        };
        return parseKey(key, values, fields);
    }

    /**
     * Общая логика разбора
     */
    private static ValueDescription parseKey(String key, String[] values, FieldType[] fieldTypes) throws IncorrectParamsCountException {
        // Fewer values than fields throws, reporting the expected and actual counts. Extra values
        // are not an error and are dropped. A null values array fails here with
        // NullPointerException.
        if (values.length < fieldTypes.length) {
            throw new IncorrectParamsCountException(key, fieldTypes.length, values.length);
        }

        // The key is stored exactly as given, with no case folding.
        ValueDescription value = new ValueDescription(key);
        int i = 0;
        // Values are consumed from index 0 in field order. For xxNB with {"5","a","b"}, the result
        // holds "5" as INT and "a" as MULTIPLY_ID, and "b" is ignored.
        for (FieldType type : fieldTypes) {
            value.addSubValue(new SubValue(values[i++], type));
        }
        return value;
    }

    // xxSS
    private static ValueDescription parseXXSSKey(String key, String[] values) throws IncorrectParamsCountException {
        // This and the other private per-key methods can only be reached through the two-argument
        // parseKey dispatch, while the public ones can also be called directly.
        FieldType[] fields = {FieldType.INT};
        return parseKey(key, values, fields);
    }

    // xxHS
    private static ValueDescription parseXXHSKey(String key, String[] values) throws IncorrectParamsCountException {
        // Same two-INT layout as xxCC and xxDR, so each needs at least two values.
        FieldType[] fields = {FieldType.INT, FieldType.INT};
        return parseKey(key, values, fields);
    }

    // xxRT
    public static ValueDescription parseXXRTKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.TEXT, FieldType.TEXT, FieldType.TEXT, FieldType.TEXT};
        return parseKey(key, values, fields);
    }

    // xxKB
    private static ValueDescription parseXXKBKey(String key, String[] values) throws IncorrectParamsCountException {
        FieldType[] fields = {FieldType.TEXT};
        return parseKey(key, values, fields);
    }

    // xxFA
    private static ValueDescription parseXXFAKey(String key, String[] values) throws IncorrectParamsCountException {
        // A single BOOLEAN field, as for xxLT, so one value is enough.
        FieldType[] fields = {FieldType.BOOLEAN};
        return parseKey(key, values, fields);
    }
}
