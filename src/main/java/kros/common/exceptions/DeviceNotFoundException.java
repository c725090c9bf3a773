/*
 * Checked exception reporting a missing device in Russian, with optional appended caller detail.
 */
package kros.common.exceptions;

public class DeviceNotFoundException extends Exception{
    String exceptionMessage = "Прибор не найден";

    public DeviceNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public DeviceNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
