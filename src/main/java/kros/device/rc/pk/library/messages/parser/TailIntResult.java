/*
 * Pairs a numeric value taken from text with the text left after it.
 */
package kros.device.rc.pk.library.messages.parser;

public class TailIntResult {
    public final String tail;
    public final long result;

    public TailIntResult(String tail, long result) {
        this.tail = tail;
        this.result = result;
    }
}
