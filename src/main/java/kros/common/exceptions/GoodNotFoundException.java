/*
 * Checked exception reporting a missing goods item in Russian, with optional caller detail.
 */
package kros.common.exceptions;

public class GoodNotFoundException extends Exception{
    String exceptionMessage = "Товар не найден";

    public GoodNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public GoodNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
