/*
 * Checked exception reporting a missing key in Russian, with optional caller detail.
 */
package kros.common.exceptions;

public class KeyNotFoundException extends Exception{
    String exceptionMessage = "Ключ не найден";

    public KeyNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public KeyNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
