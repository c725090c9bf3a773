/*
 * Checked CRC-mismatch exception whose toString returns "CRC Error", with ": " and any given
 * message appended.
 */
package ru.solnovex.epps.exceptions;

public class CrcErrorException extends Exception {

    String exceptionMessage = "CRC Error";

    public CrcErrorException() {
    }

    public CrcErrorException(String msg) {
        exceptionMessage += ": " + msg;
    }

    @Override
    public String toString() {
        return exceptionMessage;
    }

}
