/*
 * Checked exception whose Russian text reports a license error, with optional caller detail.
 */
package kros.common.exceptions;

public class LicenseErrorException extends Exception{
    String exceptionMessage = "Ошибка лицензии";

    public LicenseErrorException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public LicenseErrorException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
