/*
 * Thrown by getFrames when no frame of a type exists; toString gives "Frame not found" plus ": "
 * and the message.
 */
package ru.solnovex.epps.exceptions;

public class FrameNotFoundException extends Exception {

    String exceptionMessage = "Frame not found";

    public FrameNotFoundException() {
    }

    public FrameNotFoundException(String msg) {
        exceptionMessage += ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }

}
