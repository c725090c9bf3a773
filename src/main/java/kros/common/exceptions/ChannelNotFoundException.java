/*
 * Checked exception reporting a missing channel in Russian, with optional appended caller detail.
 */
package kros.common.exceptions;

public class ChannelNotFoundException extends Exception{
    String exceptionMessage = "Канал не найден";

    public ChannelNotFoundException(){};
    /**
     * Builds "default: msg"; a null msg turns into the literal text "null".
     */
    public ChannelNotFoundException(String msg) {
        this.exceptionMessage = exceptionMessage + (": " + msg);
    };

    @Override
    public String toString() {
        return exceptionMessage;
    }
}
