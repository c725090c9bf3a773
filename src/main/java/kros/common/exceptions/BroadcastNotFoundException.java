/*
 * Checked exception whose text is a fixed Russian "not found" message, with optional caller
 * detail.
 */
package kros.common.exceptions;

public class BroadcastNotFoundException extends Exception{
    String exceptionMessage = "Транслятор не найден";

    public BroadcastNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public BroadcastNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
