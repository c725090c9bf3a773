/*
 * Checked exception reporting a missing tariff in Russian, with optional caller detail.
 */
package kros.common.exceptions;

public class TariffNotFoundException extends Exception{
    String exceptionMessage = "Тариф не найден";

    public TariffNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public TariffNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
