/*
 * Checked exception whose Russian text reports a request error, with optional caller detail.
 */
package kros.common.exceptions;

public class RequestErrorException extends Exception{
    String exceptionMessage = "Ошибка запроса";

    public RequestErrorException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public RequestErrorException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
