/*
 * Builds a type 0x87 subpacket carrying the current local time as "ts-" text in Windows-1251. The
 * time is read when compile runs, not when the object is created.
 */
package kros.device.rc.pk.library.packets.out;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import kros.device.rc.pk.exceptions.PK4Exception;

/**
 * Синхронизация времени
 */
public class PK4TimeSyncOutSubpacket implements IPK4OutSubpacket {
    /**
     * Two-digit year, month and day, a comma, then 24-hour time in the default time zone; this
     * single instance is shared by every object of the class.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yy/MM/dd,HH:mm:ss");
    private final int marker;

    public PK4TimeSyncOutSubpacket(int marker) {
        this.marker = marker;
    }

    @Override
    public byte[] compile() throws PK4Exception {
        // Calling compile twice can give different bytes, because each call reads the clock again.
        String ts = "ts-" + DATE_FORMAT.format(new Date());
        byte[] tsbytes;
        try {
            tsbytes = ts.getBytes("Windows-1251");
        } catch (UnsupportedEncodingException ex) {
            throw new PK4Exception(ex);
        }
        ByteBuffer r = ByteBuffer.wrap(new byte[3 + tsbytes.length]);
        // The text is always 20 bytes ("ts-" plus 17 pattern characters), so the length byte is 21
        // and the array is 23 bytes.
        r.put((byte) (tsbytes.length + 1));
        // Unlike the other outgoing types, this one is above 0x7F, so it is stored as a negative
        // byte value.
        r.put((byte) 0x87);
        r.put((byte) marker);
        r.put(tsbytes);
        return r.array();
    }
}
