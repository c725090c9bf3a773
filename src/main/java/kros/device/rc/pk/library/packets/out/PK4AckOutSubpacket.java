/*
 * Builds the three-byte acknowledgement that answers a received subpacket by echoing its type and
 * marker.
 */
package kros.device.rc.pk.library.packets.out;

import java.nio.ByteBuffer;

/**
 * Подтверждение приема сообщения по номеру метки
 */
public class PK4AckOutSubpacket implements IPK4OutSubpacket {
    private final int type;
    private final int marker;

    public PK4AckOutSubpacket(int type, int marker) {
        this.type = type;
        this.marker = marker;
    }

    public int getType() {
        return type;
    }

    public int getMarker() {
        return marker;
    }

    @Override
    public byte[] compile() {
        ByteBuffer r = ByteBuffer.wrap(new byte[3]);
        // The length byte is 1 because only the marker follows the type, matching the bytes.length
        // + 1 rule of the command subpacket; type 2 and marker 7 give [1, 2, 7].
        r.put((byte) 1);
        r.put((byte) type);
        r.put((byte) marker);
        return r.array();
    }
}
