/*
 * Checked exception reporting a missing access right in Russian, with optional appended caller
 * detail.
 */
package kros.common.exceptions;

public class PermissionNotFoundException extends Exception{
    String exceptionMessage = "Право доступа не найдено";

    public PermissionNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public PermissionNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
