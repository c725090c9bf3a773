/*
 * Checked exception whose message names the double key that had incorrect params.
 */
package config_parser.exception;

public class IncorrectDoubleParamsException extends Exception {
    public IncorrectDoubleParamsException(String key) {
        super("incorrect params on double key: " + key);
    }
}
