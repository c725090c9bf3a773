/*
 * Checked exception reporting a missing license in Russian, with optional appended caller detail.
 */
package kros.common.exceptions;

public class LicenseNotFoundException extends Exception{
    String exceptionMessage = "Лицензия не найдена";

    public LicenseNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public LicenseNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
