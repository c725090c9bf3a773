/*
 * Checked exception whose toString returns "Wrong packet size", followed by ": " and the message
 * when the String constructor is used.
 */
package ru.solnovex.epps.exceptions;

public class WrongPacketSizeException extends Exception {

    String exceptionMessage = "Wrong packet size";

    public WrongPacketSizeException() {
    }

    public WrongPacketSizeException(String msg) {
        exceptionMessage += ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }

}
