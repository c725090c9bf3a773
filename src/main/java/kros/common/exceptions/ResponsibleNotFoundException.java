/*
 * Checked exception reporting a missing responsible person in Russian, with optional appended
 * caller detail.
 */
package kros.common.exceptions;

public class ResponsibleNotFoundException extends Exception{
    String exceptionMessage = "Ответственное лицо не найдено";

    public ResponsibleNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public ResponsibleNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
