/*
 * Pairs a string value taken from text with the text left after it.
 */
package kros.device.rc.pk.library.messages.parser;

public class TailResult {
    public final String tail;
    public final String result;

    public TailResult(String tail, String result) {
        this.tail = tail;
        this.result = result;
    }
}
