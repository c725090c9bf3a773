/*
 * Checked exception reporting a missing security organization in Russian, with optional caller
 * detail.
 */
package kros.common.exceptions;

public class WatcherNotFoundException extends Exception{
    String exceptionMessage = "Охранная организация не найдена";

    public WatcherNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public WatcherNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
