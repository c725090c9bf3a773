/*
 * Checked exception reporting a missing phone number in Russian, with optional appended caller
 * detail.
 */
package kros.common.exceptions;

public class PhoneNotFoundException extends Exception{
    String exceptionMessage = "Номер телефона не найден";

    public PhoneNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public PhoneNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
