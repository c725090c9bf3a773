/*
 * Checked exception reporting a missing customer in Russian, with optional appended caller detail.
 */
package kros.common.exceptions;

public class CustomerNotFoundException extends Exception{
    String exceptionMessage = "Заказчик не найден";

    public CustomerNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public CustomerNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
