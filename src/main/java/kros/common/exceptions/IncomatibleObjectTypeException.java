/*
 * Checked exception whose Russian text reports an incompatible object type, with optional appended
 * caller detail.
 */
package kros.common.exceptions;

public class IncomatibleObjectTypeException extends Exception{
    String exceptionMessage = "Несовместимый тип объекта";

    public IncomatibleObjectTypeException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public IncomatibleObjectTypeException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
