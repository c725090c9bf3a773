/*
 * Checked exception whose Russian text reports a missing protection zone, with optional caller
 * detail.
 */
package kros.common.exceptions;

public class SensorNotFoundException extends Exception{
    String exceptionMessage = "Зона охраны не найдена";

    public SensorNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public SensorNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
