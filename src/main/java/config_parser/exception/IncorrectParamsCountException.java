/*
 * Checked exception reporting that a key received a different number of parameters than it
 * requires.
 */
package config_parser.exception;

public class IncorrectParamsCountException extends Exception {
    public IncorrectParamsCountException(String key,int requiredCount, int actualCount) {
        super(String.format("in key %s must be %d params, but found  only %d", key, requiredCount, actualCount));
    }
}
