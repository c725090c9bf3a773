/*
 * Checked exception reporting a missing receiver in Russian, with optional appended caller detail.
 */
package kros.common.exceptions;

public class ReceiverNotFoundException extends Exception{
    String exceptionMessage = "Приемник не найден";

    public ReceiverNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public ReceiverNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
