/*
 * Sends a text command as a subpacket of type 3: the text is encoded in Windows-1251 and placed
 * after a length byte, the type and the marker.
 */
package kros.device.rc.pk.library.packets.out;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import kros.device.rc.pk.exceptions.PK4Exception;

/**
 * Команда для блока
 */
public class PK4CommandOutSubpacket implements IPK4OutSubpacket {
    private final int marker;
    private final String text;

    public PK4CommandOutSubpacket(int marker, String text) {
        this.marker = marker;
        this.text = text;
    }

    public int getMarker() {
        return marker;
    }

    @Override
    public byte[] compile() throws PK4Exception {
        byte[] bytes;
        try {
            // Windows-1251 yields one byte per character, so the byte count matches the character
            // count.
            bytes = text.getBytes("Windows-1251");
        } catch (UnsupportedEncodingException ex) {
            // An encoding failure is rethrown as PK4Exception to fit the compile contract.
            throw new PK4Exception(ex);
        }
        ByteBuffer r = ByteBuffer.wrap(new byte[3 + bytes.length]);
        // The length counts the marker plus the text bytes: text "ab" with marker 9 compiles to
        // [3, 3, 9, 0x61, 0x62].
        r.put((byte) (bytes.length + 1));
        r.put((byte) 3);
        r.put((byte) marker);
        r.put(bytes);
        return r.array();
    }
}
