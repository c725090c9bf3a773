/*
 * Decides whether a configuration key is a given letter prefix followed by an integer, with one
 * public check per prefix. Each check passes the key and its lower-case prefix to the private
 * isKey overloads, which compare the two case-insensitively, remove the prefix, parse what is left
 * as an int and test it against an IntRange. Every method is static and no state is shared, so the
 * checks can be called in any order.
 */
package config_parser.parser;

public class KeyHelper {

    /**
     * Uses the range from IntRange.getZeroInfRange(), so every public check shares the same limits
     * on the number.
     */
    private static boolean isKey(String key, String letters) {
        return isKey(key, letters, IntRange.getZeroInfRange());
    }

    /**
     * Returns true only when the key starts with the letters and the rest parses as an int that
     * the range contains. For example, "UZ12" becomes "uz12", then "12", then 12, and the result
     * is range.contains(12).
     */
    private static boolean isKey(String key, String letters, IntRange range) {
        // Null or empty keys give false before any lower-casing, so callers may pass missing keys.
        if (key == null || key.isEmpty())
            return false;
        String keyLower = key.toLowerCase();
        // Both sides are lower-cased, so "Lm3", "LM3" and "lm3" all match the prefix "lm".
        String letterLower = letters.toLowerCase();
        boolean startWith = keyLower.startsWith(letterLower);
        if (startWith) {
            try {
                // This replace removes every occurrence of the prefix in the key, not only the
                // leading one. The text that remains must be the whole number.
                String digits = keyLower.replace(letterLower, "");
                // Integer.parseInt rejects an empty remainder (key "uz"), letters ("uzx"), and
                // values that do not fit in an int. A leading sign is accepted, so "uz-3" reaches
                // the range check with -3.
                int number = Integer.parseInt(digits);
                // Whether zero, negatives or large values count is decided only by
                // IntRange.contains.
                return range.contains(number);

            } catch (Exception e) {
                //Ignore
                return false;
            }
        }
        // A key that does not start with the prefix is rejected without any parsing.
        return false;
    }

    /**
     * The two-letter prefixes are all different and none is "xx", so for any key at most one of
     * these public checks returns true.
     */
    public static boolean isUZKey(String key) {
        return isKey(key, "uz");
    }

    public static boolean isLMKey(String key) {
        return isKey(key, "lm");
    }

    public static boolean isRMKey(String key) {
        return isKey(key, "rm");
    }

    public static boolean isGSKey(String key) {
        return isKey(key, "gs");
    }

    public static boolean isUAKey(String key) {
        return isKey(key, "ua");
    }

    public static boolean isTAKey(String key) {
        return isKey(key, "ta");
    }

    public static boolean isTFKey(String key) {
        return isKey(key, "tf");
    }

    public static boolean isTZKey(String key) {
        return isKey(key, "tz");
    }

    public static boolean isSUKey(String key) {
        return isKey(key, "su");
    }

    public static boolean isDNKey(String key) {
        return isKey(key, "dn");
    }

    public static boolean isSNKey(String key) {
        return isKey(key, "sn");
    }

    public static boolean isRZKey(String key) {
        return isKey(key, "rz");
    }

    public static boolean isZNKey(String key) {
        return isKey(key, "zn");
    }

    public static boolean isLRKey(String key) {
        return isKey(key, "lr");
    }

    public static boolean isLEKey(String key) {
        return isKey(key, "le");
    }

    public static boolean isRLKey(String key) {
        return isKey(key, "rl");
    }

    public static boolean isRAKey(String key) {
        return isKey(key, "ra");
    }

    public static boolean isZMKey(String key) {
        return isKey(key, "zm");
    }

    public static boolean isRKKey(String key) {
        return isKey(key, "rk");
    }

    public static boolean isRUKey(String key) {
        return isKey(key, "ru");
    }

    public static boolean isRBKey(String key) {
        return isKey(key, "rb");
    }

    public static boolean isYZKey(String key) {
        return isKey(key, "yz");
    }

    public static boolean isPZKey(String key) {
        return isKey(key, "pz");
    }

    public static boolean isLDKey(String key) {
        return isKey(key, "ld");
    }

    public static boolean isXOKey(String key) {
        return isKey(key, "xo");
    }

    public static boolean isLAKey(String key) {
        return isKey(key, "la");
    }

    public static boolean isGAKey(String key) {
        return isKey(key, "ga");
    }

    public static boolean isGLKey(String key) {
        return isKey(key, "gl");
    }

    public static boolean isGPKey(String key) {
        return isKey(key, "gp");
    }

    public static boolean isURKey(String key) {
        return isKey(key, "ur");
    }

    public static boolean isORKey(String key) {
        return isKey(key, "or");
    }

    public static boolean isOGKey(String key) {
        return isKey(key, "og");
    }

    public static boolean isOTKey(String key) {
        return isKey(key, "ot");
    }

    public static boolean isOFKey(String key) {
        return isKey(key, "of");
    }

    public static boolean isOBKey(String key) {
        return isKey(key, "ob");
    }

    public static boolean isOIKey(String key) {
        return isKey(key, "oi");
    }

    public static boolean isOOKey(String key) {
        return isKey(key, "oo");
    }

    public static boolean isOEKey(String key) {
        return isKey(key, "oe");
    }

    public static boolean isLBKey(String key) {
        return isKey(key, "lb");
    }

    public static boolean isOQKey(String key) {
        return isKey(key, "oq");
    }

    public static boolean isSOKey(String key) {
        return isKey(key, "so");
    }

    public static boolean isLWKey(String key) {
        return isKey(key, "lw");
    }

    public static boolean isZRKey(String key) {
        return isKey(key, "zr");
    }

    /**
     * The four-letter checks all begin with "xx" and differ in their last two letters, so they
     * cannot overlap with each other or with the two-letter ones.
     */
    public static boolean isXXADKey(String key) {
        return isKey(key, "xxad");
    }

    public static boolean isXXCCKey(String key) {
        return isKey(key, "xxcc");
    }

    public static boolean isXXNBKey(String key) {
        return isKey(key, "xxnb");
    }

    public static boolean isXXNRKey(String key) {
        return isKey(key, "xxnr");
    }

    public static boolean isXXNUKey(String key) {
        return isKey(key, "xxnu");
    }

    public static boolean isXXLTKey(String key) {
        return isKey(key, "xxlt");
    }

    public static boolean isXXPGKey(String key) {
        return isKey(key, "xxpg");
    }

    public static boolean isXXMNKey(String key) {
        return isKey(key, "xxmn");
    }

    public static boolean isXXDRKey(String key) {
        return isKey(key, "xxdr");
    }

    public static boolean isXXDSKey(String key) {
        return isKey(key, "xxds");
    }

    public static boolean isXXTSKey(String key) {
        return isKey(key, "xxts");
    }

    public static boolean isXXSSKey(String key) {
        return isKey(key, "xxss");
    }

    public static boolean isXXHSKey(String key) {
        return isKey(key, "xxhs");
    }

    public static boolean isXXRTKey(String key) {
        return isKey(key, "xxrt");
    }

    public static boolean isXXKBKey(String key) {
        return isKey(key, "xxkb");
    }

    public static boolean isXXFAKey(String key) {
        return isKey(key, "xxfa");
    }

    /**
     * These last checks use the same two-letter rule as the group above; a key such as "ws7"
     * matches only isWSKey, and only if the range accepts 7.
     */
    public static boolean isNFKey(String key) {
        return isKey(key, "nf");
    }

    public static boolean isSRKey(String key) {
        return isKey(key, "sr");
    }

    public static boolean isRIKey(String key) {
        return isKey(key, "ri");
    }

    public static boolean isWAKey(String key) {
        return isKey(key, "wa");
    }

    public static boolean isWKKey(String key) {
        return isKey(key, "wk");
    }

    public static boolean isWSKey(String key) {
        return isKey(key, "ws");
    }


}
