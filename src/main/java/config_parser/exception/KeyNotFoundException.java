/*
 * Checked exception whose message names the key that was not found.
 */
package config_parser.exception;

public class KeyNotFoundException extends Exception{
    public KeyNotFoundException(String key) {
        super("key "+ key + " not found");
    }
}
