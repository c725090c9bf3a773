/*
 * Checked exception the packet constructors catch while unpacking frames; toString returns "Wrong
 * frame type", plus ": " and any message.
 */
package ru.solnovex.epps.exceptions;

public class WrongFrameTypeException extends Exception {

    String exceptionMessage = "Wrong frame type";

    public WrongFrameTypeException() {
    }

    public WrongFrameTypeException(String msg) {
        exceptionMessage += ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }

}
