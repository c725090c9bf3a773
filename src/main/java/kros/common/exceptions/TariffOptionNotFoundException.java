/*
 * Checked exception reporting a missing tariff option in Russian, with optional appended caller
 * detail.
 */
package kros.common.exceptions;

public class TariffOptionNotFoundException extends Exception{
    String exceptionMessage = "Тарифная опция не найдена";

    public TariffOptionNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public TariffOptionNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
