/*
 * Checked exception reporting a missing event record in Russian, with optional appended caller
 * detail.
 */
package kros.common.exceptions;

public class EnvelopeNotFoundException extends Exception{
    String exceptionMessage = "Запись события не найдена";

    public EnvelopeNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public EnvelopeNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
