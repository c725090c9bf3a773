/*
 * Checked exception reporting missing history in Russian, with optional appended caller detail.
 */
package kros.common.exceptions;

public class HistoryNotFoundException extends Exception{
    String exceptionMessage = "История не найдена";

    public HistoryNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public HistoryNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
