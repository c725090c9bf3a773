/*
 * Checked exception reporting a missing extender in Russian, with optional appended caller detail.
 */
package kros.common.exceptions;

public class ExtenderNotFoundException extends Exception{
    String exceptionMessage = "Расширитель не найден";

    public ExtenderNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public ExtenderNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
