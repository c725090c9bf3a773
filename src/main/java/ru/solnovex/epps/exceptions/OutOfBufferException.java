/*
 * Checked exception for bad packet or frame lengths; toString returns "Wrong buffer offset",
 * extended with ": " and any message.
 */
package ru.solnovex.epps.exceptions;

public class OutOfBufferException extends Exception {

    String exceptionMessage = "Wrong buffer offset";

    public OutOfBufferException() {
    }

    public OutOfBufferException(String msg) {
        exceptionMessage += ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }

}
