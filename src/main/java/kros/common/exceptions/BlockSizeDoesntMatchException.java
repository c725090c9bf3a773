/*
 * Checked exception whose text is a fixed Russian "wrong block size" message, with optional caller
 * detail.
 */
package kros.common.exceptions;

public class BlockSizeDoesntMatchException extends Exception{
    String exceptionMessage = "Не верный размер блока";

    public BlockSizeDoesntMatchException(){};
    /**
     * Appends ": " plus msg to the default, so a null msg gives a ": null" suffix.
     */
    public BlockSizeDoesntMatchException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        // Only this field is returned, because super is never given a message and getMessage()
        // stays null.
        return exceptionMessage;
    }
}
