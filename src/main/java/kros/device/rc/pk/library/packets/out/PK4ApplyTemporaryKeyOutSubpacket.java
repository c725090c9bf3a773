/*
 * Builds a fixed three-byte subpacket of type 6 whose only variable part is the marker.
 */
package kros.device.rc.pk.library.packets.out;

import java.nio.ByteBuffer;

public class PK4ApplyTemporaryKeyOutSubpacket implements IPK4OutSubpacket {
    private final int marker;

    public PK4ApplyTemporaryKeyOutSubpacket(int marker) {
        this.marker = marker;
    }

    public int getMarker() {
        return marker;
    }

    @Override
    public byte[] compile() {
        // The output is always three bytes; marker 4 gives [1, 6, 4].
        ByteBuffer r = ByteBuffer.wrap(new byte[3]);
        r.put((byte) 1);
        r.put((byte) 6);
        // The marker is cast to a byte, so only its low eight bits are sent.
        r.put((byte) marker);
        return r.array();
    }
}
