/*
 * Checked exception reporting a missing parameter in Russian, with optional appended caller
 * detail.
 */
package kros.common.exceptions;

public class ParameterNotFoundException extends Exception{
    String exceptionMessage = "Параметр не найден";

    public ParameterNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public ParameterNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
