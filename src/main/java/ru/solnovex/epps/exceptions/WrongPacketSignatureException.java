/*
 * Thrown by the packet constructors when the first word is not 0xF16A; toString returns "Wrong
 * packet signature" plus ": " and the message.
 */
package ru.solnovex.epps.exceptions;

public class WrongPacketSignatureException extends Exception {

    String exceptionMessage = "Wrong packet signature";

    public WrongPacketSignatureException() {
    }

    public WrongPacketSignatureException(String msg) {
        exceptionMessage += ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }

}
