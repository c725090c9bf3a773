/*
 * Receives a TCP stream of Surgard-style frames, splits it on a delimiter character and answers
 * frames with an acknowledgement byte. Ping frames start a background thread that stamps the
 * current time on the channel of every device registered for the connection's port. That thread
 * finds the devices through the session device handler taken from the context map. Other frames go
 * to BaseProcessor with radix 16 and are acknowledged only when it reports success. The receive
 * loop runs until an exception ends the connection.
 */
package kros.device.rc.surgard.driver;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kros.common.enums.ChannelType;
import kros.common.enums.Protocol;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IConnector;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IDeviceHandler;
import kros.common.interfaces.IReceiver;
import kros.common.network.RCPrototype;
import kros.common.network.TCPConnector;
import kros.common.primitives.Parameter;
import kros.common.toolbox.Log;
import kros.common.toolbox.SortedProperties;
import kros.device.rc.surgard.ibrary.BaseProcessor;

/**
 * Драйвер приема данных совместимых с Surgard(Contact ID).
 * контролируемый протокол представляет собой фрейм стандарта Surgard, расширеный до 16-ричного формата ID объекта.
 */
public class RCTcpSurgard extends RCPrototype implements IReceiver {

    private static final char PACKET_DELIMITER = (char) 0x14;
    /**
     * A frame exactly equal to this string is treated as a keep-alive rather than an event.
     */
    private static final String PING_PACKET = "1011           @    ";

    /**
     * The marking thread clears this in its finally block while receive threads read it, so
     * volatile makes the clear visible to them.
     */
    private transient volatile Thread markDevicesThread = null;

    private transient long counter = 0;

    public RCTcpSurgard() {
        name = "TcpSurgard";
        protocol = Protocol.TCP;
        // The keyword marker and dollar signs are stripped so only the number is left for
        // parseInt, and the version becomes "1.2." followed by that number.
        String revision = "$LastChangedRevision: 7206 $".replace("$LastChangedRevision:", "").replace("$", "").trim();
        version = "1.2." + Integer.parseInt(revision);
        description = "Прием потока данных Surgard TCP (Шестнадцатиричный ID)";
        ports = new int[]{20000};
        ssl = false;
        protect = false;
        auto = true;
        active = false;

        channelType = ChannelType.CID;
    }

    @Override
    public boolean load(Map<String, Object> context) {

        if (super.load(context)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean receive(IConnector connector, Map<String, Object> context) {
        // The loop below casts to TCPConnector, so other protocols are refused with false.
        if (connector.getProtocol() != Protocol.TCP) {
            return false;
        }

        final String logName = "rc-" + name;
        String recv;
        try {
            while (true) {
                // Any delimiter character left in the read text is removed before the ping
                // comparison and processing.
                recv = ((TCPConnector) connector).readString(PACKET_DELIMITER).replace(new String(new byte[]{PACKET_DELIMITER}), "");
                Log.log(logName, name).warn("input packet: " + recv);
                if (PING_PACKET.equals(recv)) {
                    // Marking runs on its own thread, so the device lookup does not hold up the
                    // acknowledgement.
                    markDevices(connector.getPort(), context);
                    ((TCPConnector) connector).writeByte(BaseProcessor.PACKET_ACK);
                } else {
                    // A frame that processPacket rejects gets no acknowledgement, and the loop
                    // goes on to read the next frame.
                    if (BaseProcessor.processPacket(16, name, connector.getPort(), recv, context)) {
                        ((TCPConnector) connector).writeByte(BaseProcessor.PACKET_ACK);
                    }
                }
            }
        } catch (SocketTimeoutException | EOFException ex) {
            // A timeout or end of stream is logged only as a warning, other failures as errors,
            // and every path returns true.
            Log.log(logName, name).warn(ex, ex);

        } catch (IOException | ChannelNotFoundException ex) {
            Log.log(logName, name).error(ex, ex);

        } catch (Exception ex) {
            Log.log(logName, name).error(ex, ex);
        }
        return true;
    }

    private void markDevices(int port, Map<String, Object> context) {
        // A new pass starts only when no marking thread is recorded.
        if (markDevicesThread == null) {
            final int cport = port;
            markDevicesThread = new Thread(() -> {
                try {
                    // One timestamp is shared by all devices in this pass.
                    Timestamp t = new Timestamp(System.currentTimeMillis());
                    for (IDevice dev : getDevicesByPort(cport, context)) {
                        try {
                            dev.getChannel(channelType).setLastPacketTime(t).signalUpdate();
                        } catch (ChannelNotFoundException ex) {
                            // A device without a channel of this type is logged and skipped, so
                            // the remaining devices are still marked.
                            Log.log("rc-" + name, "Ping port " + cport).warn(ex, ex);
                        }
                    }
                } catch (Exception e) {
                    Log.log("rc-" + name, "Ping port " + cport).error(e, e);
                } finally {
                    // Clearing in finally lets a later ping start a new pass even after a failure.
                    markDevicesThread = null;
                }
            });
            markDevicesThread.start();
        }

    }

    /**
     * Looks up the IDeviceHandler stored under "session.deviceHandler" and copies its matches on
     * channel type, port and protocol name into a new list.
     */
    private synchronized List<IDevice> getDevicesByPort(final int port, Map<String, Object> context) throws Exception {
        List<IDevice> list = new ArrayList<>();
        for (IDevice dev : ((IDeviceHandler) new SortedProperties(context, null).get("session.deviceHandler")).find(channelType,
                new Parameter("port", port), new Parameter("protocol", protocol.name()))) {
            list.add(dev);
        }
        return list;
    }

    @Override
    public Object getIdent(IChannel channel) {
        try {
            // Devices are identified by their "oid" parameter, and any failure reading it yields
            // null.
            return channel.getParameter("oid");
        } catch (Exception ex) {
            return null;
        }
    }
}
