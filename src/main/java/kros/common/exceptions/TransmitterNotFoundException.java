/*
 * Checked exception reporting a missing transmitter in Russian, with optional appended caller
 * detail.
 */
package kros.common.exceptions;

public class TransmitterNotFoundException extends Exception{
    String exceptionMessage = "Передатчик не найден";

    public TransmitterNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public TransmitterNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
