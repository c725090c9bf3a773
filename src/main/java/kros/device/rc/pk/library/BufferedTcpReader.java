/*
 * Collects incoming bytes in a fixed-size buffer, finds a byte pattern in the filled part, and
 * cuts frames off the front.
 */
package kros.device.rc.pk.library;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BufferedTcpReader {

    private final int sizeLimit;
    private final byte[] raw;
    private final ByteBuffer buffer;

    public BufferedTcpReader(int sizeLimit) {
        this.sizeLimit = sizeLimit;
        raw = new byte[sizeLimit];
        buffer = ByteBuffer.wrap(raw);
    }

    public int freeSpace() {
        return buffer.remaining();
    }

    public void append(byte[] data) {
        buffer.put(data);
    }

    public int indexOf(byte[] b) {
        // Searches only the bytes written so far.
        return BinaryScan.indexOf(Arrays.copyOf(raw, buffer.position()), b);
    }

    public byte[] extract(int index) {
        // Index 3 takes four bytes; compact then shifts the rest to the start.
        byte[] r = new byte[index + 1];
        buffer.flip();
        buffer.get(r);
        buffer.compact();
        return r;
    }
}
