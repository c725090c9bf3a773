package kros.common.toolbox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * SNTP packet (RFC 4330): 48 bytes, no authenticator.
 *
 * Layout: byte 0 = LI(2 bits) | VN(3 bits) | Mode(3 bits), stratum, poll, precision,
 * root delay and root dispersion (16.16 fixed point), reference identifier (4 bytes),
 * then four timestamps at offsets 16 (reference), 24 (originate), 32 (receive) and
 * 40 (transmit). A timestamp is a big-endian 32.32 fixed-point count of seconds since
 * 1900-01-01 00:00 UTC; here it is held as a double.
 */
public class NtpMessage {

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01 */
    private static final double NTP_TO_UNIX = 2208988800.0;
    private static final double TWO_32 = 4294967296.0;

    public int leapIndicator = 0;
    public int version = 3;
    public int mode = 3;
    public int stratum = 0;
    public int pollInterval = 0;
    public int precision = 0;
    public double rootDelay = 0;
    public double rootDispersion = 0;
    public byte[] referenceIdentifier = new byte[4];
    public double referenceTimestamp = 0;
    public double originateTimestamp = 0;
    public double receiveTimestamp = 0;
    public double transmitTimestamp = 0;

    /**
     * Client request: version 3, mode 3 (client); the caller stamps the transmit time
     */
    public NtpMessage() {
    }

    /**
     * Parses a server answer
     * @param packet received bytes (at least 48)
     */
    public NtpMessage(byte[] packet) {
        leapIndicator = (packet[0] >> 6) & 0x03;
        version = (packet[0] >> 3) & 0x07;
        mode = packet[0] & 0x07;
        stratum = packet[1] & 0xFF;
        pollInterval = packet[2];
        precision = packet[3];
        rootDelay = ((int) readUnsigned(packet, 4, 4)) / 65536.0;
        rootDispersion = readUnsigned(packet, 8, 4) / 65536.0;
        System.arraycopy(packet, 12, referenceIdentifier, 0, 4);
        referenceTimestamp = decodeTimestamp(packet, 16);
        originateTimestamp = decodeTimestamp(packet, 24);
        receiveTimestamp = decodeTimestamp(packet, 32);
        transmitTimestamp = decodeTimestamp(packet, 40);
    }

    /**
     * @return the 48-byte packet
     */
    public byte[] toByteArray() {
        byte[] p = new byte[48];
        p[0] = (byte) (((leapIndicator & 0x03) << 6) | ((version & 0x07) << 3) | (mode & 0x07));
        p[1] = (byte) stratum;
        p[2] = (byte) pollInterval;
        p[3] = (byte) precision;
        writeUnsigned(p, 4, 4, (long) (rootDelay * 65536.0));
        writeUnsigned(p, 8, 4, (long) (rootDispersion * 65536.0));
        System.arraycopy(referenceIdentifier, 0, p, 12, 4);
        encodeTimestamp(p, 16, referenceTimestamp);
        encodeTimestamp(p, 24, originateTimestamp);
        encodeTimestamp(p, 32, receiveTimestamp);
        encodeTimestamp(p, 40, transmitTimestamp);
        return p;
    }

    private static long readUnsigned(byte[] a, int offset, int size) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            v = (v << 8) | (a[offset + i] & 0xFF);
        }
        return v;
    }

    private static void writeUnsigned(byte[] a, int offset, int size, long v) {
        for (int i = size - 1; i >= 0; i--) {
            a[offset + i] = (byte) v;
            v >>>= 8;
        }
    }

    /**
     * @param array packet
     * @param offset timestamp offset
     * @return seconds since 1900
     */
    public static double decodeTimestamp(byte[] array, int offset) {
        return readUnsigned(array, offset, 4) + readUnsigned(array, offset + 4, 4) / TWO_32;
    }

    /**
     * Writes a timestamp in place
     * @param array packet
     * @param offset timestamp offset (40 = transmit timestamp)
     * @param ntpSeconds seconds since 1900
     */
    public static void encodeTimestamp(byte[] array, int offset, double ntpSeconds) {
        double seconds = Math.floor(ntpSeconds);
        writeUnsigned(array, offset, 4, (long) seconds);
        writeUnsigned(array, offset + 4, 4, (long) ((ntpSeconds - seconds) * TWO_32));
    }

    /**
     * @param ntpSeconds seconds since 1900, 0 = not set
     * @return UTC date and time with microseconds
     */
    public static String timestampToString(double ntpSeconds) {
        if (ntpSeconds == 0) {
            return "0";
        }
        double seconds = Math.floor(ntpSeconds);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date((long) ((seconds - NTP_TO_UNIX) * 1000.0)))
                + String.format(Locale.ROOT, "%.6f", ntpSeconds - seconds).substring(1) + " UTC";
    }
}
