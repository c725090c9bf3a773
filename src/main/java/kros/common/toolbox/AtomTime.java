package kros.common.toolbox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AtomTime {

    static volatile double localClockOffset = 0;

	/**
	 * @return the current time corrected by the clock offset, converted to UTC
	 */
	public static Date currentTime() {
		return AtomTime.toUTC(TimeZone.getDefault(), AtomTime.localTime());
	}

    public static double getOffset() {
        return localClockOffset;
    }

    public static void setOffset(double offset) {
        localClockOffset = offset;
    }

    /**
     * Queries the given NTP server and stores the offset of the local clock
     * relative to the server clock. With T1 the originate timestamp, T2 the
     * receive timestamp, T3 the transmit timestamp and T4 the destination
     * timestamp:
     *
     * offset = [(T2 − T1) + (T3 − T4)] / 2
     *
     * δ = (T4 − T1) − (T3 − T2)
     *
     * @throws IOException
     */
    public static void sync(Logger log, String serverName) throws IOException {

        DatagramSocket socket = new DatagramSocket();
        socket.setSoTimeout(10000);

        InetAddress address = InetAddress.getByName(serverName);

        // send request
        byte[] buf = new NtpMessage().toByteArray();
        DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 123);

        // Set the transmit timestamp *just* before sending the packet
        NtpMessage.encodeTimestamp(packet.getData(), 40, (System.currentTimeMillis() / 1000.0) + 2208988800.0);

        socket.send(packet);
        log.debug("NTP request sent, waiting for response...");

        // get response
        packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);

        // Immediately record the incoming timestamp
        double destinationTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;

        // Process response
        NtpMessage msg = new NtpMessage(packet.getData());
        double roundTripDelay = (destinationTimestamp - msg.originateTimestamp) - (msg.transmitTimestamp - msg.receiveTimestamp);

        localClockOffset = ((msg.receiveTimestamp - msg.originateTimestamp) + (msg.transmitTimestamp - destinationTimestamp)) / 2;

        // Display response
        log.info("NTP server: " + serverName);

        log.info("Dest. timestamp:     " + NtpMessage.timestampToString(destinationTimestamp));
        log.info("Round-trip delay:    " + new DecimalFormat("0.00").format(roundTripDelay * 1000) + " ms");
        log.info("Local clock offset:  " + new DecimalFormat("0.00").format(localClockOffset * 1000) + " ms");

        log.info("Orig. timestamp:     " + new Date(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()));
        log.info("Corr. timestamp:     " + new Date(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() + (long) (localClockOffset * 1000)));

        socket.close();
    }

	// -------------------------------------------------------------------------
	// Local Time: uses the offset calculated in the sync function.
	// -------------------------------------------------------------------------
	public static Date localTime() {
		return new Date(System.currentTimeMillis() + (long) (localClockOffset * 1000));
	}

	public static Date localTime(TimeZone tz) {
		return toLocal(tz, currentTime());
	}

    // -------------------------------------------------------------------------
    // Conversion to UTC time
    // -------------------------------------------------------------------------
    public static LocalTime toUTC(TimeZone tz, LocalTime time) {
        Date t = toUTC(tz, new Date(86400000 + (time.toNanoOfDay() / 1000000)));
        return LocalTime.ofNanoOfDay(Math.floorMod(t.getTime(), 86400000L) * 1000000L);
    }

    public static Date toUTC(TimeZone tz, Date time) {
        return new Date(time.getTime() - tz.getOffset(time.getTime()));
    }

    // -------------------------------------------------------------------------
    // Conversion to local time
    // -------------------------------------------------------------------------
    public static Date toLocal(TimeZone tz, Date time) {
        return new Date(time.getTime() + tz.getOffset(time.getTime()));
    }

    public static LocalTime toLocal(TimeZone tz, LocalTime time) {
        Date t = toLocal(tz, new Date(86400000 + (time.toNanoOfDay() / 1000000)));
        return LocalTime.ofNanoOfDay(Math.floorMod(t.getTime(), 86400000L) * 1000000L);
    }

	/**
	 * @return the current UTC time as a timestamp
	 */
	public static Timestamp now() {
		return new Timestamp(currentTime().getTime());
	}

}
