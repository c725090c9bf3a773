/*
 * Generic checked protocol exception; toString yields "EPPS protocol error", extended by ": " and
 * the message if supplied.
 */
package ru.solnovex.epps.exceptions;

public class EPPSException extends Exception {

    String exceptionMessage = "EPPS protocol error";

    public EPPSException() {
    }

    public EPPSException(String msg) {
        exceptionMessage += ": "+msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }

}
