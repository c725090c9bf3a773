/*
 * Holds one decoded subpacket (type, marker, payload) and can turn it back into bytes with
 * compile. The message it came from is attached afterwards through setRaw rather than in the
 * constructor. toString shows the payload both as hex and as Windows-1251 text for logging.
 */
package kros.device.rc.pk.library.packets;

import java.nio.ByteBuffer;

import kros.device.rc.pk.library.PK4Utils;

/**
 * Входящий пакет подсообщения
 */
public class PK4MessageSubpacket {
    /**
     * Null until setRaw is called; the constructor does not set it.
     */
    private PK4ReplacementControlPacket raw;
    private final int type;
    private final int marker;
    private final byte[] data;

    
    public PK4MessageSubpacket(byte[] data, int type, int marker) {
        this.data = data;
        this.type = type;
        this.marker = marker;
    }

    
    public void setRaw(PK4ReplacementControlPacket raw) {
        this.raw = raw;
    }
    
    
    public PK4ReplacementControlPacket getRaw() {
        return raw;
    }

    public int getType() {
        return type;
    }

    public int getMarker() {
        return marker;
    }

    public byte[] getData() {
        return data;
    }
    
    
    /**
     * Layout is size byte, type byte, marker byte, then the payload; a null payload is treated as
     * empty, giving just the three header bytes.
     */
    public byte[] compile() {
        int dataSize = null == data ? 0 : data.length;
        ByteBuffer r = ByteBuffer.wrap(new byte[3 + dataSize]);
        // The size byte counts only the payload, not the header: data of two bytes with type 5 and
        // marker 9 compiles to [2, 5, 9, d0, d1].
        r.put((byte) dataSize);
        r.put((byte) type);
        r.put((byte) marker);
        if (dataSize > 0) {
            r.put(data);
        }
        return r.array();
    }
    
    
    @Override
    public String toString() {
        String text = "";
        if (null != data) {
            try {
                // Any decoding failure is swallowed and leaves text empty, so toString does not
                // throw on bad bytes.
                text = new String(data, "Windows-1251");
            } catch (Exception ignore) {
            }
        }
        return "PK4Subpacket{" +
                "type=" + type +
                ", marker=" + marker +
                ", size=" + (null == data ? 0 : data.length) +
                ", data=" + PK4Utils.bytesToHex(data) +
                ", text=" + text +
                '}';
    }
}
