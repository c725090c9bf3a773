/*
 * Checked exception whose Russian text reports a wrong buffer offset, with optional caller detail.
 */
package kros.common.exceptions;

public class OutOfBufferException extends Exception{
    String exceptionMessage = "Ошибочное смещение в буфере";

    public OutOfBufferException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public OutOfBufferException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
