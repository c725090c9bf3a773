/*
 * Checked exception whose toString returns a fixed Russian message, optionally followed by caller
 * detail.
 */
package kros.common.exceptions;

public class ExtenderTypeNotFoundException extends Exception {

    String exceptionMessage = "Тип расширителя не найден";

    public ExtenderTypeNotFoundException() {

    }

    public ExtenderTypeNotFoundException(String msg) {
        // Example: new ExtenderTypeNotFoundException("x") yields the default text followed by ":
        // x".
        this.exceptionMessage = this.exceptionMessage + ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
