/*
 * Receives PK4/PK5 controller packets, keeps one PK4Device session per sender id and control
 * serial, and answers them. processRawData parses a packet, runs the label handshake, hands each
 * message subpacket to processMessageSubpacket and sends back one baked reply. Device messages
 * become envelopes for the session's envelope handler, and text answers are also parsed by
 * checkConfig to rebuild the stored descriptor's sections, sensors, extenders, phones and flags.
 * wakeUp drives the watchdog, key-change and command checks, and the command check sends queued
 * commands as text or as PK5 subpackets. Shared state lives in the devices map, the context map
 * and BoxForConfiguratorSingleton.
 */
package kros.device.rc.pk.basedriver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config_parser.ValueDescription;
import config_parser.parser.Parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.ExtenderType;
import kros.common.enums.GuardStatus;
import kros.common.enums.LightStatus;
import kros.common.enums.LinkStatus;
import kros.common.enums.Protocol;
import kros.common.enums.SensorStatus;
import kros.common.enums.SensorType;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.exceptions.ExtenderNotFoundException;
import kros.common.exceptions.OutOfBufferException;
import kros.common.exceptions.ParameterNotFoundException;
import kros.common.exceptions.PhoneNotFoundException;
import kros.common.exceptions.ReceiverNotFoundException;
import kros.common.exceptions.SectionNotFoundException;
import kros.common.exceptions.SensorNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IConnector;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IDeviceHandler;
import kros.common.interfaces.IEnvelopeHandler;
import kros.common.interfaces.IExtender;
import kros.common.interfaces.IPhone;
import kros.common.interfaces.IReceiver;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.network.RCPrototype;
import kros.common.primitives.Parameter;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.HttpHelper;
import kros.common.toolbox.Log;
import kros.common.toolbox.SortedProperties;
import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.device.rc.pk.library.PK4Device;
import kros.device.rc.pk.library.PK4OutPacket;
import kros.device.rc.pk.library.PK4PacketResult;
import kros.device.rc.pk.library.PK4Protocol;
import kros.device.rc.pk.library.PK4Utils;
import kros.device.rc.pk.library.Toolbox;
import kros.device.rc.pk.library.commands.IPK4Command;
import kros.device.rc.pk.library.commands.IPK4CommandCallback;
import kros.device.rc.pk.library.commands.PK4ApplyTemporaryKeyCommand;
import kros.device.rc.pk.library.commands.PK4SetTemporaryKeyCommand;
import kros.device.rc.pk.library.commands.PK4TextCommand;
import kros.device.rc.pk.library.helpers.PK4Timer;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.device.rc.pk.library.messages.parser.PK4DeviceMessageException;
import kros.device.rc.pk.library.messages.parser.PK4DeviceMessageParser;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;
import kros.device.rc.pk.library.packets.PK4SenderPacket;
import kros.device.rc.pk.library.packets.out.IPK4OutSubpacket;
import kros.device.rc.pk.library.packets.out.PK4AckOutSubpacket;
import kros.device.rc.pk.library.packets.out.PK4TimeSyncOutSubpacket;
import kros.device.rc.pk.library.packets.parsed.PK4DeviceMessagePacket;
import kros.device.rc.pk.library.packets.parsed.PK4ParsedPacket;
import kros.device.rc.pk.library.pk5.PK5DeviceMessageParser;
import kros.device.rc.pk.library.pk5.PK5ResultMessage;
import kros.device.rc.pk.library.pk5.commands.PK5Command;
import kros.device.rc.pk.library.pk5.commands.PK5CommandApplyKey;
import kros.device.rc.pk.library.pk5.commands.PK5CommandArmOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandDisarmOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandFactoryResetOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandFirmwareOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandGetBalanceOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandGetConditionOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandGetConfigOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandGetEventsOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandGetLogOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandRawOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandRebootOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandSetDeviceIdOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandSetKey;
import kros.device.rc.pk.library.pk5.commands.PK5CommandSetKeyOutSubpacket;
import kros.device.rc.pk.library.pk5.commands.PK5CommandTimeSyncOutSubpacket;
import kros.device.rc.pk.library.sender.BaseSocketSender;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;

/**
 * Acts in several roles at once. As IReceiver it is loaded and woken by the host. As the sender's
 * error notifier it logs socket failures in notify. As the protocol's device manager it supplies
 * candidate keys, duplicate filtering and temporary-key confirmation. As command callback it
 * learns in onDelivered whether a queued or key command reached the device. The context map passed
 * into most methods must hold session.deviceHandler and session.envelopeHandler; both are cast and
 * used directly.
 */
@SuppressWarnings("WeakerAccess")
public class PK4BaseDriver extends RCPrototype implements IReceiver, BaseSocketSender.IErrorNotifier, PK4Protocol.IDeviceManager, IPK4CommandCallback {

    /**
     * Live sessions keyed by sender id, a colon and the control serial, e.g. 100:555.
     * processRawData builds the key from the packet, while onNewDeviceConnected and
     * temporaryKeyPassed build it from getId()/getIdLong() and getHwLong(). Those must print the
     * same digits for a lookup to find the entry. A concurrent map lets the timer checks iterate
     * while packets add or remove sessions, without ConcurrentModificationException.
     */
    private final Map<String, PK4Device> devices = new ConcurrentHashMap<>();

    @SuppressWarnings("unused")
    private static final int SRC_UDP_PK4 = 2;

    private static final long COMMAND_TIMER = 1L;
    private static final long WATCHDOG_TIMER = 2L;
    private static final long KEY_TIMER = 3L;

    private static final long COMMAND_TIMEOUT = 20; // seconds allowed for a command answer
    private static final long WATCHDOG_TIMEOUT = 120; // seconds of silence before device goes offline
    private static final long KEY_TIMEOUT = 30; // seconds allowed for a key change
    private static final long MAX_IDLE_TIME = 140;
    private static final long MAX_COMMAND_COUNT = 3; // attempts to send a command

    private static PK4Timer commandTimer;
    private static PK4Timer watchdogTimer;
    private static PK4Timer keyTimer;

    /**
     * Handed out by getResetCounter as the live map, so callers work on this instance directly;
     * nothing in this class writes to it.
     */
    private final Map<Long, Integer> resetCounter = new ConcurrentHashMap<>();
    /**
     * Per-descriptor countdown that processRawData uses before generating a fresh temporary key
     * for a controller still on its id6-derived key. The first such packet stores 3, the next
     * three lower it to 2, 1 and 0, and the fifth removes the entry and generates the key.
     */
    private final Map<Long, Integer> waitCounter = new ConcurrentHashMap<>();
    // Расшифровка результатов обновления
    private Map<String, String> msgs = new HashMap<String, String>() {{
        put("1", "Ошибка подключения");
        put("2", "Текущая версия");
        put("3", "Версия обновления");
        put("4", "Обновление не требуется");
        put("5", "Файл загружен");
        put("6", "Ошибка загрузки");
        put("7", "Обновление завершено");
        put("8", "Обновление еще не началось");
        put("9", "Обновление началось");
        put("10", "Обновление");
    }};

    /**
     * Timers are seeded only after the base class has accepted the context. wakeUp unboxes
     * session.lastCheck from the context, so that value must exist before wakeUp is first called.
     */
    @Override
    public boolean load(Map<String, Object> context) {
        if (super.load(context)) {
            initTimers(context);
            return true;
        } else return false;
    }

    // called when raw bytes received from device
    public PK4PacketResult processRawData(IConnector c, boolean newConnection, byte[] raw, Map<String, Object> context) {

        // Entry point for every received packet; c is null when the bytes did not come over a
        // network connector, which also makes isSms true downstream. The work runs in this order:
        // parse, find or create the session, sync the stored descriptor's key and flags, run the
        // label handshake (network only), then answer message subpackets. An empty PK4PacketResult
        // means nothing was processed, for example an unparsable packet or a blocked descriptor.
        // Otherwise the result carries the session, even when a caught exception stopped
        // processing midway.
        PK4Device device = null;

        try {

            // This driver is passed in as the protocol's device manager, so the getDeviceKey and
            // skipProcessing overrides of this class are available during parsing. A null return
            // means the bytes could not be turned into a packet; it is logged in hex.
            PK4ParsedPacket parsedPacket = PK4Protocol.parseRawPacket(Log.log(logName, "processRawData"), raw, c.getPort(), c.getProtocol(), this, context, c);
            if (null == parsedPacket) {
                Log.log(logName, name).warn("NULL PACKET: " + PK4Utils.bytesToHex(raw));
                return new PK4PacketResult();
            }

            // The session key is built from these two values. deviceSn comes from the
            // sender-control field, which is also what updateHw receives below.
            long deviceId = parsedPacket.getRaw().getSender();
            long deviceSn = parsedPacket.getRaw().getSenderControl();
            int version = PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags());

            // find existing device
            device = devices.get(deviceId + ":" + deviceSn);
            // A new connection always gets a fresh session. The old one is invalidated and
            // dropped, so the block below creates a new PK4Device with its own sender and no
            // handshake state carried over from the old object.
            if (null != device && newConnection) {
                // reinit device
                device.invalidate();
                devices.remove(deviceId + ":" + deviceSn);
                device = null;
            }

            // Records that this packet created the session. With a network connector this later
            // takes the descriptor out of learn mode and queues the initial commands.
            boolean newDevice = false;
            if (null == device) {
                device = onNewDeviceConnected(parsedPacket, c);
                // Without a connector the port comes from the context entry port, parsed from its
                // string form. The host stays at the loopback default set in onNewDeviceConnected.
                if (c == null && context.containsKey("port")) {
                    device.setPort(Integer.parseInt(context.get("port") + ""));
                } else {
                    device.setHost(c.getAddress().getHostAddress());
                    device.setPort(c.getPort());
                }
                newDevice = true;
                if (null == device) {
                    // ignore packet
                    return new PK4PacketResult();
                }
            } else {
                // update packet info for device
                device.updateHw(parsedPacket.getRaw().getSenderControl() + "");
                // Address and sender follow the latest packet, so replies go to where the device
                // last sent from. A new BaseSocketSender is built on every packet from a known
                // session.
                if (c != null) {
                    device.setHost(c.getAddress().getHostAddress());
                    device.setPort(c.getPort());
                    // update connection socket to avoid out-of-stream datagrams
                    device.setSender(new BaseSocketSender(c, 150, this));
                }
                // The key carried by the packet replaces the session key, so later out packets are
                // built with the key the device is currently using.
                device.setKey(GostKey256.fromBytes(parsedPacket.getRaw().getKey()));

                // A packet with this particular label on an online session resets it. The session
                // goes offline, its data is cleared and version and flags are re-read from the
                // packet, so the label check below no longer treats it as online.
                if (device.isOnline() && 2271560481L == (parsedPacket.getRaw().getLabel())) {
                    signalDeviceOffline(device);
                    device.clearData();
                    device.setVersion(PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags()));
                    device.setFlags(parsedPacket.getRaw().getFlags());
                }
            }

            // Looks up or creates the stored descriptor. It can be null, either because there is
            // no match for a version 2+ device whose id equals its serial or because the handler
            // failed. In that case key sync, blocking and the initial commands are skipped.
            IDevice dev = findDeviceDescriptor(device, context);
            if (dev != null) {
                // Versions 6 and 14 mark the channel as PK5. findDeviceDescriptor uses the same
                // rule for its PK5 search parameter, so the descriptor is still found on the next
                // lookup.
                if (device.getVersion() == 6 || device.getVersion() == 14) {
                    dev.getChannel(this.channelType).setParameter("PK5", true);
                } else
                    dev.getChannel(this.channelType).setParameter("PK5", false);

                // keyCipher on the descriptor holds the last key seen from the device. A missing
                // parameter counts as no key, and any difference from the packet key overwrites
                // it.
                byte actualKey[] = parsedPacket.getKey().fromGostKey();
                // currently installed device key
                byte deviceKey[] = null;
                try {
                    deviceKey = (byte[]) dev.getChannel(ChannelType.PK4).getParameter("keyCipher");
                } catch (ParameterNotFoundException ex) {
                }
                // register last key used
                if (deviceKey == null || !Arrays.equals(actualKey, deviceKey)) {
                    dev.getChannel(ChannelType.PK4).setParameter("keyCipher", actualKey);

                    try {
                        byte[] tempKey = (byte[]) dev.getChannel(ChannelType.PK4).getParameter("keyTemporary");
                        // clear temporary key if its obsolete/applied
                        if (Arrays.equals(actualKey, deviceKey))
                            dev.getChannel(ChannelType.PK4).setParameter("keyTemporary", null);
                    } catch (ParameterNotFoundException ex) {
                    }
                }

                // A blocked descriptor rejects the connection. The session is invalidated and
                // removed and an empty result is returned, so nothing is answered and the next
                // packet starts over.
                if (dev.isBlocked()) {
                    Log.log(logName, getContext(device)).warn("Device " + dev.getNumber() + " is blocked. Connection rejected");
                    device.invalidate();
                    devices.remove(deviceId + ":" + deviceSn);
                    return new PK4PacketResult();
                }

                // First packet of a new network session: learn mode is cleared, the last-packet
                // time is stamped, and GetConfig, GetCondition and GetBalance are queued.
                // checkCommandTimer then sends them one per tick, and onDelivered removes each
                // from the queue.
                if (newDevice && c != null) {
                    dev.setLearnMode(false);
                    dev.getChannel(this.channelType).setLastPacketTime(new Date(System.currentTimeMillis())).signalUpdate();
                    dev.getCommandsQueue().add(new CommandDescriptor(Command.GetConfig));
                    dev.getCommandsQueue().add(new CommandDescriptor(Command.GetCondition));
                    dev.getCommandsQueue().add(new CommandDescriptor(Command.GetBalance));
                }

                // Key rotation check for every version except 6. A packet under the pending
                // keyTemporary shows the device has switched, so temporaryKeyPassed promotes that
                // key. Otherwise a packet key that is neither the default nor the stored keyCipher
                // is recorded as the new keyCipher. A missing parameter skips the check. The id
                // string passed must match the devices map key.
                if (device.getVersion() != 6) {
                    try {
                        if (dev.getChannel(this.channelType).getParameter("keyTemporary") != null && Arrays.equals(parsedPacket.getRaw().getKey(), (byte[]) dev.getChannel(this.channelType).getParameter("keyTemporary")))
                            temporaryKeyPassed(device.getIdLong() + ":" + device.getHwLong(), context);
                        else
                            if (!Arrays.equals(parsedPacket.getRaw().getKey(), (byte[]) Toolbox.defaultKeyCipher()) && !Arrays.equals(parsedPacket.getRaw().getKey(), (byte[]) dev.getChannel(ChannelType.PK4).getParameter("keyCipher"))) {
                                IChannel channel = dev.getChannel(this.channelType);
                                channel.setParameter("keyCipher", parsedPacket.getRaw().getKey());
                            }
                    } catch (ParameterNotFoundException ex) {
                    }
                }
                // Packets without a connector set the descriptor's link status to SMS.
                if (c == null)
                    dev.setLinkStatus(LinkStatus.SMS);
            }

            // check marker is correct
            long packetLabel = parsedPacket.getRaw().getLabel();
            Log.log(logName, getContext(device)).debug("<<< parsedPacket: " + parsedPacket.toString());

            Log.log(logName, getContext(device)).debug("<<< Received packet label: " + packetLabel + " " + String.format("%X", packetLabel));
            Log.log(logName, getContext(device)).debug("<<< Received packet:");
            Log.log(logName, getContext(device)).dump(parsedPacket.getRaw().getData());
            // The label handshake applies only to network packets; SMS packets go straight to
            // message processing.
            if (c != null) {
                // A known label on an online session is the normal case: the wrong-label counter
                // is reset and processing continues below.
                if (device.isOnline() && device.containsLabel(packetLabel)) {
                    // maintain right sequence
                    device.resetWrongLabelCounter();
                    signalDeviceOnline(device);
                } else if (device.isConnecting() && null != device.getTemporaryLabel() && device.getTemporaryLabel() == packetLabel) {
                    // maintain right sequence
                    device.redeemTemporaryLabel();
                    // The device echoed the temporary label emitted earlier, so that label is
                    // redeemed and the session goes online.
                    device.resetWrongLabelCounter();
                    signalDeviceOnline(device);
                } else {
                    // Any other label counts as wrong; on the sixth in a row (counter above 5) the
                    // session is taken offline. This branch ends by sending an error ticket and
                    // returning, so no subpacket in this packet is processed.
                    int counter = device.incrementWrongLabelCounter();
                    if (counter > 5) signalDeviceOffline(device);

                    // new marker to use
                    if (0 == parsedPacket.getRaw().getVersion() && 1 == parsedPacket.getRaw().getFlags()) {
                        // new connection
                        long tempLabel = packetLabel;
                        // A packet with version 0 and flags 1 is treated as a new connection, and
                        // its own label becomes the temporary label. Otherwise a label is emitted
                        // only if none is pending, so repeated out-of-order packets reuse one
                        // label.
                        device.setTemporaryLabel(tempLabel);
                    } else {
                        // out of order packet
                        if (device.getTemporaryLabel() == null) {
                            device.emitTemporaryLabel();
                        }
                    }
                    //  emit and send own marker
                    Log.log(logName, getContext(device)).info(device.getId() + ": new marker send");

                    // The error ticket is built from the session that now holds the temporary
                    // label and is sent with forceSend. A later packet echoing that label lands in
                    // the redeem branch above.
                    device.setConnecting();
                    if (c != null) {
                        PK4OutPacket outPacket = PK4Protocol.makeErrorTicketOutPacket(parsedPacket.getRaw().getProtocolType(), device, parsedPacket);
                        if (device.forceSend(outPacket.getData())) {
                            Log.log(logName, getContext(device)).debug(">>> Sent error ticket:");
                            Log.log(logName, getContext(device)).dump(outPacket.getData());
                        } else {
                            Log.log(logName, getContext(device)).warn(">>> Error sending error ticket:");
                            Log.log(logName, getContext(device)).dump(outPacket.getData());
                        }
                    }

                    return new PK4PacketResult(device, true);
                }
            }

            // The protocol type recorded here shapes later answers. 0x20 sessions get PK5 result
            // subpackets and PK5 commands, the others PK4 acknowledgements and text commands.
            // skipProcessing also exempts 0x20 sessions.
            device.setProtocolType(parsedPacket.getRaw().getProtocolType(), context);

            // process protocol packet or device message if exists
            if (parsedPacket instanceof PK4DeviceMessagePacket) {
                // Subpackets are handled in arrival order and each non-null answer is collected,
                // so one reply packet acknowledges them all.
                PK4DeviceMessagePacket messagePacket = (PK4DeviceMessagePacket) parsedPacket;
                // Set when any answer is a PK5 time-sync subpacket; bakeOutPacket then gets null
                // instead of the parsed packet.
                boolean pk5time = false;
                List<IPK4OutSubpacket> outSubpackets = new ArrayList<>();
                for (PK4MessageSubpacket p : messagePacket.getSubpackets()) {

                    // isSms is true exactly when there is no connector.
                    IPK4OutSubpacket r = processMessageSubpacket(device, p, context, c == null);
                    if (null != r) {
                        outSubpackets.add(r);
                    }
                    if (r instanceof PK5CommandTimeSyncOutSubpacket) pk5time = true;
                }
                // Refreshes the timestamp that checkWatchdogTimer compares against
                // WATCHDOG_TIMEOUT.
                device.updateLastPacketTs();

                if (dev != null) {
                    dev.getChannel(this.channelType).setLastPacketTime(new Date(System.currentTimeMillis())).signalUpdate();
                }

                // A reply is sent only over a network connector. When nothing was baked or there
                // is no connector, a generated STANDBY envelope for the descriptor goes to the
                // envelope handler instead.
                PK4OutPacket outPacket = PK4Protocol.bakeOutPacket(device, pk5time ? null : parsedPacket, outSubpackets);
                if (null != outPacket && c != null) {

                    Log.log(logName, getContext(device)).info(">>> Send packet label: " + outPacket.getDescriptor().getLabel() + " " + String.format("%X", outPacket.getDescriptor().getLabel()));
                    if (device.send(outPacket.getData())) {
                        Log.log(logName, getContext(device)).debug(">>> Sent out packet:");
                        Log.log(logName, getContext(device)).dump(outPacket.getData());
                    } else {
                        Log.log(logName, getContext(device)).warn(">>> Error sending out packet:");
                        Log.log(logName, getContext(device)).dump(outPacket.getData());
                    }
                } else {
                    IEnvelope env = new Envelope()
                            .setGenerated(true)
                            .setPort((Integer) dev.getChannel(channelType).getParameter("port"))
                            .setDevice(dev.getNumber())
                            .setEvent(Event.STANDBY)
                            .setEventType(Event.STANDBY.getType());
                    ((IEnvelopeHandler) context.get("session.envelopeHandler")).handle(env);
                }

                // Applies to versions 10 and 14 on a descriptor not under guard whose packet key
                // equals the key derived from its id6. waitCounter counts such packets, and on the
                // fifth one a new key is generated if no keyTemporary is pending. getDeviceKey
                // then offers that key as a candidate.
                int prot = PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags());
                // проверка на заводской трансляционный ключ
                if (dev != null && (prot == 10 || prot == 14) && ((dev.getGuardStatus() != GuardStatus.Guard)
                        && Arrays.equals(parsedPacket.getRaw().getKey(), GostKey256.fromId6(device.getIdLong())
                        .fromGostKey()))) {

                    if (!waitCounter.containsKey(dev.getId())) {
                        waitCounter.put(dev.getId(), 3);
                    } else if (waitCounter.get(dev.getId()) > 0)
                        waitCounter.put(dev.getId(), waitCounter.get(dev.getId()) - 1);
                    else {
                        waitCounter.remove(dev.getId());
                        IChannel channel = dev.getChannel(ChannelType.PK4);
                        try {
                            byte[] tmpKey = (byte[]) channel.getParameter("keyTemporary");
                            // A key is generated only when no keyTemporary is pending, so a change
                            // already under way is not replaced.
                            if (tmpKey == null || tmpKey.length == 0) {
                                Log.log(logName, getContext(device)).debug("PK5: Detected device with default generated key");
                                byte[] key = Toolbox.generateKeyCipher();
                                channel.setParameter("keyTemporary", key).signalUpdate();
                                dev.signalUpdate();
                                Log.log(logName, getContext(device)).debug("PK5: Generated new session key");
                            }
                        } catch (ParameterNotFoundException ex) {
                        }

                    }
                }
            }

        } catch (SocketTimeoutException | EOFException ex) {
            // Socket timeouts and end-of-stream are logged as warnings, anything else as an error.
            // Both fall through to a result carrying whatever session was reached, which may be
            // null.
            Log.log(logName, name).warn(ex);
        } catch (Exception ex) {
            Log.log(logName, name).error(ex, ex);
        }

        return new PK4PacketResult(device, true);
    }

    // called when new device found
    private PK4Device onNewDeviceConnected(PK4ParsedPacket parsedPacket, IConnector c) {
        PK4Device device;
        if (c != null) {
            device = new PK4Device(this, parsedPacket.getRaw().getSender() + "", parsedPacket.getRaw().getSenderControl() + "", c.getAddress().getHostAddress(), c.getPort(), c.getProtocol());
            // fight out-of-order datagrams
            device.setSender(new BaseSocketSender(c, 150, this));
        } else {
            device = new PK4Device(this, parsedPacket.getRaw().getSender() + "", parsedPacket.getRaw().getSenderControl() + "", "127.0.0.1", 0, Protocol.Unknown);
        }
        device.setVersion(PK4Protocol.getDeviceVersionByFlags(parsedPacket.getRaw().getFlags()));
        device.setFlags(parsedPacket.getRaw().getFlags());
        device.setKey(GostKey256.fromBytes(parsedPacket.getRaw().getKey()));
        device.updateLastPacketTs();
        devices.put(device.getId() + ":" + device.getHwLong(), device);
        return device;
    }

    // return out subpacket to answer or null if nothing to answer or maintain
    private IPK4OutSubpacket processMessageSubpacket(PK4Device device, PK4MessageSubpacket p, Map<String, Object> context, boolean isSms) throws UnsupportedEncodingException, OutOfBufferException {

        // Decodes one subpacket and returns the subpacket to put in the reply, or null for no
        // answer. The first switch turns the payload of text-bearing types into a trimmed string.
        // The second switch dispatches on type: 0x02 text message, 0x04 error, 0x70 PK5 command
        // result, 0x81 ping, 0x86 time sync, 0x72 PK5 coded message. Any other type yields null.
        Log.log(logName, getContext(device)).debug(device.getId() + ": " + p);

        // The marker is recorded on the session before any type-specific handling.
        device.addMarker(p.getMarker());

        String textMessage = null;
        switch (p.getType()) {

            case (byte) 0x02:    // device message
            case (byte) 0x04:   // device err
            case 0x81:    // device ping
            case 0x86:   // time sync
                if (null != p.getData()) {
                    byte data[] = p.getData();
                    // NUL bytes become spaces so padded payloads trim cleanly and embedded zeros
                    // do not split the token regexes in checkConfig. For example, bytes O, K, 0, 0
                    // give "OK  " and then OK after trim. The bytes are decoded as Windows-1251.
                    byte filtered[] = new byte[data.length];
                    // replace zeros with spaces
                    for (int i = 0; i < filtered.length; i++) {
                        if (0 == data[i]) filtered[i] = (byte) ' ';
                        else filtered[i] = data[i];
                    }

                    textMessage = new String(filtered, "Windows-1251");
                    textMessage = new String(textMessage.getBytes("UTF-8"), "UTF-8");
                    textMessage = textMessage.trim();
                }
                break;
        }

        switch (p.getType()) {

            case (byte) 0x02:    // device message

                // update server connection status if device sent message
                try {
                    // Any text message counts as traffic: the descriptor's last-packet time is
                    // refreshed even if parsing fails below. A missing descriptor is logged and
                    // ignored.
                    IDevice dev = findDeviceDescriptor(device, context);
                    dev.getChannel(this.channelType).setLastPacketTime(new Date(System.currentTimeMillis())).signalUpdate();
                } catch (Exception ex) {
                    Log.log(logName, getContext(device)).warn(ex, ex);
                }

                if (null != p.getData()) {

                    try {
                        // A null parse means the text did not map to a known event. It is still
                        // fed to checkConfig, which updates the descriptor as a side effect. Both
                        // outcomes produce an UNKNOWN_MESSAGE envelope carrying the raw text; only
                        // the log line differs.
                        PK4DeviceMessage m = PK4DeviceMessageParser.parse(p);
                        if (null == m) {
                            if (checkConfig(device, textMessage, context)) {
                                Log.log(logName, getContext(device)).info(device.getId() + ":  config message: " + textMessage);
                                return processDeviceMessage(device, new PK4DeviceMessage(Event.UNKNOWN_MESSAGE), p, textMessage, context);
                            } else {
                                Log.log(logName, getContext(device)).info(device.getId() + ": unknown message: " + textMessage);
                                return processDeviceMessage(device, new PK4DeviceMessage(Event.UNKNOWN_MESSAGE), p, textMessage, context);
                            }
                        }

                        return processDeviceMessage(device, m, p, textMessage, context);
                    } catch (PK4DeviceMessageException | SQLException | ReceiverNotFoundException ex) {
                        // Parse, database and receiver failures return null, so this subpacket
                        // goes unanswered while the others in the packet are still answered.
                        Log.log(logName, getContext(device)).warn(ex, ex);
                        return null;
                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).warn(ex, ex);
                        return null;
                    }
                }
                // A message without data is still acknowledged under its marker.
                return new PK4AckOutSubpacket(4, p.getMarker());

            case (byte) 0x04:   // device err
                // An error closes the pending command only when its marker matches the one sent.
                // Unrelated errors just refresh the last-packet time and get no answer.
                device.updateLastPacketTs();
                if (device.isCommandSent(p.getMarker())) device.doneCommand(true, p, context);
                break;

            case 0x70:   // PK5 command result
                // Any PK5 result with data closes the pending command as delivered; no answer
                // subpacket is produced.
                if (null != p.getData()) {
                    new PK5ResultMessage(p.getData());
                    device.doneCommand(true, p, context);
                }
                break;

            case 0x81:    // device ping

                // update server connection status if device sent ping
                try {
                    // A ping refreshes the descriptor's last-packet time and raises a generated
                    // STANDBY envelope. Failures such as a missing descriptor, channel or port are
                    // logged, and the ping is still acknowledged.
                    IDevice dev = findDeviceDescriptor(device, context);
                    dev.getChannel(this.channelType).setLastPacketTime(new Date(System.currentTimeMillis())).signalUpdate();
                    IEnvelope env = new Envelope()
                            .setGenerated(true)
                            .setPort((Integer) dev.getChannel(channelType).getParameter("port"))
                            .setDevice(dev.getNumber())
                            .setEvent(Event.STANDBY)
                            .setEventType(Event.STANDBY.getType());
                    ((IEnvelopeHandler) context.get("session.envelopeHandler")).handle(env);
                } catch (Exception ex) {
                    Log.log(logName, getContext(device)).warn(ex, ex);
                }

                return new PK4AckOutSubpacket(4, p.getMarker());

            case 0x86:   // time sync

                Log.log(logName, getContext(device)).info(device.getId() + ": time sync");
                // Answered with a time-sync subpacket bound to the request's marker.
                return new PK4TimeSyncOutSubpacket(p.getMarker());

            // пакет PK5 ЕСОП
            case (byte) 0x72:
                // For a PK5 coded message the text used is the device's own text. When that is
                // empty, a code label with four hex digits is used instead; code 0x24D gives the
                // suffix 024D. Code 0x0E01 does not refresh the last-packet time. The inner switch
                // routes configurator data into BoxForConfiguratorSingleton and suppresses duty
                // codes, and whatever message remains becomes an envelope.
                if (null != p.getData()) {

                    try {
                        PK4DeviceMessage m = PK5DeviceMessageParser.parse(p);
                        m.setIsSms(isSms);

                        if (null != m) {
                            textMessage = m.getSourceMessage();
                            if (textMessage == null || textMessage.isEmpty())
                                textMessage = "Код сообщения ЕСОП " + String.format("%04X", m.getSourceCode());

                            IDevice d = findDeviceDescriptor(device, context);

                            if (m.getSourceCode() != 0xe01)
                                try {
                                    // update server connection status if device sent message
                                    d.getChannel(this.channelType).setLastPacketTime(new Date(System.currentTimeMillis())).signalUpdate();
                                } catch (Exception ex) {
                                    Log.log(logName, getContext(device)).warn(ex, ex);
                                }

                            switch (m.getSourceCode()) {

                                // получение данных о резервировании питания
                                case 0x024D:
                                    // The reserved-power flag for the descriptor is true when the
                                    // event text contains the restore wording and false otherwise.
                                    // Failures are ignored.
                                    try {
                                        if (m.getType().getMessage().contains("Восстановление"))
                                            BoxForConfiguratorSingleton.getInstance().getReserverdPower().put(d.getId(), true);
                                        else
                                            BoxForConfiguratorSingleton.getInstance().getReserverdPower().put(d.getId(), false);
                                    } catch (Exception ignored) {
                                    }
                                    break;

                                case 0x050B:
                                    // The message value becomes the key, and the event text the
                                    // value, of a one-entry map stored for the descriptor.
                                    try {
                                        String idOk = m.getValue();
                                        Map<String, String> temp = new HashMap<>();
                                        temp.put(idOk, m.getType().getMessage());
                                        BoxForConfiguratorSingleton.getInstance()
                                                .setOKDevices(d.getId(), temp);
                                    } catch (Exception ignored) {
                                    }
                                    break;

                                // получение данных о сигнале модуля связи
                                case 0x0E24:
                                    // Signal strength is the single digit after the dash times 20;
                                    // SIGNAL-4 gives 80. Text with neither form stores 0, and
                                    // parse failures are ignored.
                                    try {
                                        int parseInt = 0;
                                        if (m.getSourceMessage().toUpperCase().contains("СИГНАЛ-"))
                                            parseInt = Integer.parseInt(m.getSourceMessage().toUpperCase()
                                                    .split("СИГНАЛ-")[1].substring(0, 1));
                                        else if (m.getSourceMessage().toUpperCase().contains("SIGNAL-"))
                                            parseInt = Integer.parseInt(m.getSourceMessage().toUpperCase()
                                                    .split("SIGNAL-")[1].substring(0, 1));
                                        BoxForConfiguratorSingleton.getInstance()
                                                .getGsmSignal().put(d.getId(), parseInt * 20);
                                    } catch (Exception ignored) {
                                    }
                                    break;

                                // получение данных о журнале событий
                                case 0x0E30:
                                    // Event journal transfer. "start:N" announces N events and
                                    // clears an earlier end flag, "end" sets that flag, and any
                                    // other text is an id followed by a JSON object. For example,
                                    // 17{"a":1} stores id 17 with {"a":1}.
                                    try {
                                        if (m.getSourceMessage().startsWith("start")) {
                                            if (BoxForConfiguratorSingleton.getInstance().isEndStatus(d.getId())) {
                                                BoxForConfiguratorSingleton.getInstance().removeEndStatus(d.getId());
                                            }
                                            BoxForConfiguratorSingleton.getInstance()
                                                    .setCountEvents(d.getId(), Integer.parseInt(m.getSourceMessage().split(":")[1]));
                                        } else if (m.getSourceMessage().startsWith("end"))
                                            BoxForConfiguratorSingleton.getInstance().setEndStatus(d.getId());
                                        else {
                                            String[] splitted = m.getSourceMessage().split("[{]");
                                            long id = Long.parseLong(splitted[0]);
                                            String body = "{" + splitted[1];
                                            BoxForConfiguratorSingleton.getInstance()
                                                    .addEvent(d.getId(), id, JsonParser.parseString(body).getAsJsonObject());
                                        }
                                    } catch (Exception ignored) {
                                    }

                                    break;

                                case 0x0E01:
                                    // This code returns null, so no answer subpacket is produced
                                    // for it.
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 1");
                                    return null;

                                case 0x0E28:
                                    // The device asks for time, so a SetTime command is queued.
                                    // checkCommandTimer sends it even in learn mode, and
                                    // createPk5Command builds it as a time-sync subpacket.
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": time sync 5");
                                    if (d != null) {
                                        Log.log(logName, getContext(device)).debug(device.getId() + ": add command SetTime");
                                        d.getCommandsQueue().add(new CommandDescriptor(Command.SetTime));
                                    }
                                    break;

                                // получение данных о логах
                                case 0x0804:
                                    // Log transfer uses the same start/end protocol as the event
                                    // journal. Each entry is formatted by parseRawLog and stored
                                    // as a one-item list.
                                    try {
                                        if (m.getSourceMessage().startsWith("start")) {
                                            if (BoxForConfiguratorSingleton.getInstance().isEndStatus(d.getId())) {
                                                BoxForConfiguratorSingleton.getInstance().removeEndStatus(d.getId());
                                            }
                                            BoxForConfiguratorSingleton.getInstance()
                                                    .setCountLogs(d.getId(), Integer.parseInt(m.getSourceMessage().split(":")[1]));
                                        } else if (m.getSourceMessage().startsWith("end"))
                                            BoxForConfiguratorSingleton.getInstance().setEndStatus(d.getId());
                                        else {
                                            ArrayList<String> list = new ArrayList<>();
                                            list.add(parseRawLog(m.getSourceMessage()));
                                            BoxForConfiguratorSingleton.getInstance().setLogs(d.getId(), list);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    break;

                                case 0x0E81:

                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 2");
                                    // STANDBY is raised only when the context holds handleStandby.
                                    // m is cleared so no message envelope follows, and the marker
                                    // is acknowledged with a PK5 result.
                                    if (d != null && context.containsKey("handleStandby")) {
                                        if (context.containsKey("handleStandby")) {
                                            IEnvelope env = new Envelope()
                                                    .setGenerated(true)
                                                    .setPort((Integer) d.getChannel(channelType).getParameter("port"))
                                                    .setDevice(d.getNumber())
                                                    .setEvent(Event.STANDBY)
                                                    .setEventType(Event.STANDBY.getType());
                                            ((IEnvelopeHandler) context.get("session.envelopeHandler")).handle(env);
                                        }
                                    }
                                    m = null;
                                    break;

                                case 0x0E82:
                                    Log.log(logName, getContext(device)).debug(device.getId() + ": duty mode 3");
                                    m = null;
                                    break;
                            }
                            // An unrecognised message is first offered to checkConfig. If it held
                            // configuration, a fresh UNKNOWN_MESSAGE with the same SMS flag is
                            // processed; otherwise the parsed message itself is. Errors from
                            // checkConfig are logged and the original message still goes through
                            // processDeviceMessage.
                            if (m != null) {
                                if (m.getType() == Event.UNKNOWN_MESSAGE) {
                                    try {
                                        if (checkConfig(device, textMessage, context)) {
                                            Log.log(logName, getContext(device)).info(device.getId() + ":  config message: " + textMessage);
                                            m = new PK4DeviceMessage(Event.UNKNOWN_MESSAGE);
                                            m.setIsSms(isSms);
                                            return processDeviceMessage(device, m, p, textMessage, context);
                                        }
                                    } catch (SQLException | ReceiverNotFoundException ex) {
                                        Log.log(logName, getContext(device)).warn(ex, ex);
                                    } catch (Exception ex) {
                                        Log.log(logName, getContext(device)).warn(ex, ex);
                                    }
                                }

                                return processDeviceMessage(device, m, p, textMessage, context);
                            }
                            // Suppressed duty messages get a PK5 result acknowledging their
                            // marker.
                            return new PK5ResultMessage(true, p.getMarker());

                        }
                    } catch (PK4DeviceMessageException ex) {
                        Log.log(logName, getContext(device)).info(ex, ex);
                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).info(ex, ex);
                    }
                }
                // Parse failures and empty payloads are still acknowledged, so the device always
                // gets an answer for this marker.
                return new PK5ResultMessage(true, p.getMarker());
        }

        // Types handled without an answer (0x04, 0x70) and unknown types end here.
        return null;
    }

    /**
     * Stamps session.lastCheck with the current time through a SortedProperties view of the
     * context.
     */
    private void initTimers(Map<String, Object> context) {
        new SortedProperties(context, null).put("session.lastCheck", System.currentTimeMillis());
    }

    /**
     * Marks online sessions offline once they have been silent longer than WATCHDOG_TIMEOUT
     * seconds, e.g. a last packet 121 seconds ago. Offline sessions are skipped and remain in the
     * map.
     */
    private void checkWatchdogTimer() {

        Date ts = new Date();
        Iterator<PK4Device> iter = devices.values().iterator();
        while (iter.hasNext()) {
            PK4Device device = iter.next();

            if (!device.isOnline()) continue;

            long diff = PK4Utils.secondsBetween(ts, device.getLastPacketTs());
            if (diff > WATCHDOG_TIMEOUT) {
                Log.log(logName, getContext(device)).info(device.getId() + ": time out");
                signalDeviceOffline(device);
            }
        }
    }

    private void checkCommandTimer(Map<String, Object> context) {

        Date ts = new Date();
        // Iterates over a snapshot copy, so sessions added or removed during performTasks do not
        // affect this pass.
        Set<PK4Device> iter = new HashSet<>();
        iter.addAll(devices.values());
        for (PK4Device device : iter) {

            if (!device.isOnline()) continue;
            IDevice d = findDeviceDescriptor(device, context);
            // Sessions without a descriptor have no command queue and are skipped.
            if (d == null) continue;

            CommandDescriptor co = d != null ? (CommandDescriptor) d.getCommandsQueue().peek() : null;

            // Learn mode holds back queued commands unless SetTime is at the head of the queue.
            if (d.isLearnMode() && (null == co || co.getCommand() != Command.SetTime)) {
                Log.log(logName, getContext(device)).warn(device.getId() + ": performTasks: Device in learn mode!");
                continue;
            }

            // A command that exceeded its answer time, checked with COMMAND_TIMEOUT and
            // MAX_COMMAND_COUNT as limits, is closed as undelivered. The next command is tried
            // only on a later tick.
            if (device.checkCommandTimedOut(ts, COMMAND_TIMEOUT, MAX_COMMAND_COUNT)) {
                Log.log(logName, getContext(device)).info(device.getId() + ": checkCommandTimer: command time out");
                device.doneCommand(false, null, context);
                continue;
            }

            try {
                // Otherwise the next task is started. A PK4Exception is logged and the loop moves
                // on to the next session.
                performTasks(device, context);
            } catch (PK4Exception ex) {
                Log.log(logName, getContext(device)).error(ex, ex);
            }
        }
    }

    /**
     * Raises NEW_KEY_FAIL once per attempt. It applies to online, non-version-6 sessions whose
     * descriptor still holds keyTemporary more than KEY_TIMEOUT seconds after the last key-change
     * step. Setting keyFailNotified stops repeats and also makes performTasks retry
     * initiateKeyChange, which clears the flag again.
     */
    private void checkKeyTimer(Map<String, Object> context) {

        Date ts = new Date();
        Iterator<PK4Device> iter = devices.values().iterator();
        while (iter.hasNext()) {
            PK4Device device = iter.next();

            // process pk5 devices only by watchdog
            if (!device.isOnline() || device.getVersion() == 6) continue;

            // Sessions without a descriptor, channel or pending keyTemporary are skipped; other
            // lookup errors are logged and skipped as well.
            IDevice d = findDeviceDescriptor(device, context);

            try {
                // emit set-fail only for devices expecting 'temp pass' change
                if (null == d || null == d.getChannel(this.channelType).getParameter("keyTemporary")) continue;
            } catch (ChannelNotFoundException ex) {
                continue;
            } catch (ParameterNotFoundException ex) {
                continue;
            } catch (Exception ex) {
                Log.log(logName, getContext(device)).error(ex, ex);
                continue;
            }

            long diff = PK4Utils.secondsBetween(device.getTemporaryKeyTs(), ts);
            if (diff > KEY_TIMEOUT && !device.isKeyFailNotified()) {
                Log.log(logName, getContext(device)).info(device.getId() + ": KEY time out");
                device.setKeyFailNotified(true);
                signalNewKeyFail(device, context);
            }
        }
    }

    /**
     * Logs and calls dropProcessed only when setOnline reports a state other than ONLINE, so
     * repeated good packets do not clear the session each time.
     */
    private void signalDeviceOnline(PK4Device device) {
        PK4Device.State state = device.setOnline();
        if (state != PK4Device.State.ONLINE) {
            Log.log(logName, getContext(device)).info(device.getId() + ": now ONLINE");

            device.dropProcessed();
        }
    }

    /**
     * Mirror of signalDeviceOnline: acts only when setOffline reports ONLINE, so marking an
     * already offline session again does nothing visible.
     */
    private void signalDeviceOffline(PK4Device device) {
        PK4Device.State state = device.setOffline();
        if (state == PK4Device.State.ONLINE) {
            Log.log(logName, getContext(device)).info(device.getId() + ": goes OFFLINE");
            device.dropProcessed();
        }
    }


    /**
     * Called by BaseSocketSender on send failures; errors go to the server log under the driver
     * name.
     */
    @Override
    public void notify(Exception e) {
        Log.log("server", name).error(e, e);
    }

    /**
     * Builds an envelope for the message through the message itself, passing the descriptor
     * (possibly null), the session port and an optional event override. The logging around it only
     * prints the message serial next to the descriptor's sn6 in hex. A missing channel or
     * parameter is silently ignored.
     */
    private IEnvelope makeEnvelope(PK4Device device, PK4DeviceMessage m, Event override, Map<String, Object> context) {
        IDevice dev = findDeviceDescriptor(device, context);
        if (dev != null) {
            try {
                Log.log(logName, getContext(device)).debug("MESSAGE TO: in:" + dev.getId() + ", Msg SN6:" + new ByteBuffer().reverse(true).put6Word(device.getHwLong()).toHex() + "(" + device.getIdLong() + ":" + device.getHwLong() + ")" + ", Dev SN6:" + new ByteBuffer().reverse(true).put6Word(((Long) dev.getChannel(this.channelType).getParameter("sn6")).longValue()).toHex());
            } catch (ChannelNotFoundException ex) {

            } catch (ParameterNotFoundException ex) {

            } catch (Exception ex) {
                Log.log(logName, getContext(device)).error(ex, ex);
            }
        } else {
            Log.log(logName, getContext(device)).warn("MESSAGE NO DEV TO: in:" + ", Msg SN6:" + new ByteBuffer().reverse(true).put6Word(device.getHwLong()).toHex() + "(" + device.getIdLong() + ":" + device.getHwLong() + ")");
        }
        return m.makeEnvelope(dev, device.getPort(), override);
    }

    // process single message, return out subpacket to answer to device
    private IPK4OutSubpacket processDeviceMessage(PK4Device device, PK4DeviceMessage m, PK4MessageSubpacket p, String textMessage, Map<String, Object> context) {
        // Turns one parsed message into envelopes and returns the acknowledgement for its marker.
        // Non-SMS messages this session has already processed are only acknowledged, so
        // retransmissions do not repeat events. Coercion events first raise an extra SILENT_ALARM
        // envelope, and an ALARM from a KTS sensor becomes ALARM_BY_BUTTON. 0x20 sessions get a
        // PK5 result and others a PK4 acknowledgement. Any failure returns null, which leaves the
        // marker unanswered.
        SortedProperties cc = new SortedProperties(context, null);
        if (!m.isIsSms() && device.isProcessed(m)) {
            Log.log(logName, getContext(device)).warn("duplicate message id=" + m.getId());
            if (device.getProtocolType() == 0x20) {
                return new PK5ResultMessage(true, p.getMarker());
            } else {
                return new PK4AckOutSubpacket(4, p.getMarker());
            }
        }
        // The silent alarm goes out before the regular event. If building or handling it fails,
        // null is returned and the regular envelope is never sent.
        if (Event.COMPULSION_ALARM_CLEARING == m.getType() || Event.COMPULSION_ARMING == m.getType() || Event.COMPULSION_DISARMING == m.getType()) {
            try {
                IEnvelope envelope = makeEnvelope(device, m, Event.SILENT_ALARM, context);
                envelope.setPort(device.getPort());
                dumpEnvelope(device, envelope);
                ((IEnvelopeHandler) cc.get("session.envelopeHandler")).handle(envelope);
            } catch (Exception ex) {
                Log.log(logName, getContext(device)).error(ex, ex);
                return null;
            }
        }

        try {
            IEnvelope envelope = null;
            // Only ALARM gets the KTS check; a null from guessAlarmType falls back to the plain
            // envelope.
            if (Event.ALARM == m.getType()) envelope = guessAlarmType(device, m, p, context);

            if (null == envelope) envelope = makeEnvelope(device, m, null, context);
            if (envelope != null) {
                envelope.setSourceMessage(textMessage);
                envelope.setPort(device.getPort());
                dumpEnvelope(device, envelope);

                if (envelope.getEvent() == Event.DEVICE_ON) {
                    IDevice dev = findDeviceDescriptor(device, context);
                    try {
                        // DEVICE_ON carries firmware text. The characters from index 10 on replace
                        // the part before the comma and the part after it is kept; this happens
                        // only when the value is non-empty and the stored version has a comma.
                        // Example: stored 1.2,3.4 and value ABCDEFGHIJ5.6 give 5.6,3.4. Errors are
                        // logged and the envelope is still handled.
                        if (!envelope.getValue().toString().isEmpty() && dev.getFirmwareVersion().contains(",")) {
                            String copr = dev.getFirmwareVersion().split(",")[1];
                            dev.setFirmwareVersion(envelope.getValue().toString().substring(10) + "," + copr);
                        }
                    } catch (Exception ex) {
                        Log.log(logName, getContext(device)).error(ex, ex);
                    }

                }
                ((IEnvelopeHandler) cc.get("session.envelopeHandler")).handle(envelope);
            }
            if (Event.ZONE_RESTORE == m.getType()) {
            }

        } catch (Exception ex) {
            Log.log(logName, getContext(device)).error(ex, ex);
            return null;
        }

        if (device.getProtocolType() == 0x20) {
            return new PK5ResultMessage(true, p.getMarker());
        } else {
            return new PK4AckOutSubpacket(4, p.getMarker());
        }
    }

    // loads device descriptor and updates it if neccessary
    private synchronized IDevice findDeviceDescriptor(PK4Device dev, Map<String, Object> cc) {
        // Finds the descriptor for a session, updating or creating it as needed. It is
        // synchronized on the driver, so concurrent callers cannot both miss and create two
        // descriptors for one device. The first search uses id6, sn6, port, protocol and the PK5
        // flag. If that is empty, a second search uses sn6 equal to id6, and a hit for a device
        // with a differing serial gets its real sn6, protocol and PK5 flag. Example: id 100,
        // serial 555 tries (100,555), then (100,100), and stores 555.
        Set<IDevice> list = null;
        boolean pk5 = false;
        if (dev.getVersion() == 6 || dev.getVersion() == 14)
            pk5 = true;
        try {
            list = ((IDeviceHandler) cc.get("session.deviceHandler")).find(channelType, new Parameter("id6", dev.getIdLong()),
                    new Parameter("sn6", dev.getHwLong()),
                    new Parameter("port", dev.getPort()),
                    new Parameter("protocol", dev.getProtocol().name()),
                    new Parameter("PK5", pk5));
            if (list.isEmpty()) {
                // device reinstalled or registered on-line
                list = ((IDeviceHandler) cc.get("session.deviceHandler")).find(channelType, new Parameter("id6", dev.getIdLong()), new Parameter("sn6", dev.getIdLong()),
                        new Parameter("port", dev.getPort()),
                        new Parameter("protocol", dev.getProtocol().name()),
                        new Parameter("PK5", pk5));
                // update hw if it is first GPRS session!
                if (!list.isEmpty() && dev.getIdLong() != dev.getHwLong()) {
                    IDevice d = list.iterator().next();
                    d.getChannel(this.channelType).setParameter("sn6", dev.getHwLong()).setParameter("protocol", dev.getProtocol().name()).setParameter("PK5", pk5);
                }
            }
        } catch (Exception e) {
            Log.log(logName, getContext(dev)).error(e, e);
        }

        // A found descriptor gets the session's current port, so envelopes and STANDBY events use
        // the port the device last came in on.
        if (list != null && !list.isEmpty()) {
            IDevice d = list.iterator().next();
            try {
                d.getChannel(this.channelType).setParameter("port", dev.getPort());
            } catch (Exception ex) {
                Log.log(logName, getContext(dev)).error(ex, ex);
            }
            return d;
        } else
            // do not create a descriptor for protocol 2+ devices whose id6 equals sn6
            if (dev.getVersion() >= 2 && dev.getIdLong() == dev.getHwLong())
                return null;

        // Otherwise a new descriptor is created with the default key as keyCipher; if creation
        // fails, null is returned.
        try {
            IDevice d = ((IDeviceHandler) cc.get("session.deviceHandler")).create(channelType,
                    new Parameter("id6", dev.getIdLong()),
                    new Parameter("sn6", dev.getHwLong()),
                    new Parameter("port", dev.getPort()),
                    new Parameter("protocol", dev.getProtocol().name()),
                    new Parameter("keyCipher", GostKey256.DEFAULT_BYTES)
            );
            return d;
        } catch (Exception e) {
            Log.log(logName, getContext(dev)).error(e, e);
            return null;
        }
    }

    /**
     * Compares raw key bytes, not object identity.
     */
    private boolean exists(List<GostKey256> list, GostKey256 key) {
        for (GostKey256 x : list) if (Arrays.equals(x.fromGostKey(), key.fromGostKey())) return true;
        return false;
    }

    // return list with possible ciphers for the given device
    @Override
    public List<GostKey256> getDeviceKey(PK4SenderPacket sender, Map<String, Object> context) throws OutOfBufferException {

        // Builds the candidate keys for a sender in this order. First the id6-derived key for
        // versions 6, 10 and 14. Then, for versions other than 6, the stored keyCipher and a
        // 32-byte keyTemporary of each descriptor found for the sender. Last the default key,
        // unless it is already present. Example: a version 6 sender yields the id6 key and the
        // default key. Lookup failures are logged under the sender's hex id and the other
        // candidates are still returned.
        SortedProperties cc = new SortedProperties(context, null);

        int protocol = PK4Protocol.getDeviceVersionByFlags(sender.getFlags());

        List<GostKey256> list = new ArrayList<>();
        // ID6 key
        if (protocol == 0x06 || protocol == 0x0A || protocol == 0x0E) {
            try {
                list.add(GostKey256.fromId6(sender.getSender()));
            } catch (Exception ex) {
                Log.log(logName, new ByteBuffer().reverse(true).put6Word(sender.getSender()).toHex()).warn(ex, ex);
            }
        }
        if (protocol != 0x06) {
            try {

                for (IDevice d : ((IDeviceHandler) cc.get("session.deviceHandler")).find(channelType,
                        new Parameter("id6", sender.getSender()),
                        new Parameter("sn6", 0L),
                        new Parameter("port", sender.getPort()),
                        new Parameter("protocol", sender.getProtocol().name()))) {

                    // current key
                    try {
                        if (null != d.getChannel(this.channelType).getParameter("keyCipher")) {
                            list.add(GostKey256.fromBytes((byte[]) d.getChannel(this.channelType).getParameter("keyCipher")));
                        }
                    } catch (ChannelNotFoundException ex) {
                    } catch (ParameterNotFoundException ex) {
                    }

                    // pre-emitted key
                    try {
                        // A temporary key of any length other than 32 bytes is not offered.
                        if (null != d.getChannel(this.channelType).getParameter("keyTemporary")
                                && ((byte[]) d.getChannel(this.channelType).getParameter("keyTemporary")).length == 32) {
                            list.add(GostKey256.fromBytes((byte[]) d.getChannel(this.channelType).getParameter("keyTemporary")));
                        }
                    } catch (ChannelNotFoundException ex) {
                    } catch (ParameterNotFoundException ex) {
                    }
                }
            } catch (Exception ex) {
                Log.log(logName, new ByteBuffer().reverse(true).put6Word(sender.getSender()).toHex()).error(ex, ex);
            }
        }

        // default key
        if (!exists(list, GostKey256.DEFAULT)) list.add(GostKey256.DEFAULT);

        return list;
    }

    /**
     * Called when a packet arrives under the pending key: keyTemporary becomes keyCipher and is
     * removed, then the descriptor is marked actualized and NEW_KEY_APPLIED is raised. The two
     * steps sit in separate try blocks, so a failed promotion raises NEW_KEY_FAIL and the applied
     * event is still attempted. Unknown ids are ignored.
     */
    @Override
    public void temporaryKeyPassed(String id, Map<String, Object> context) {
        PK4Device device = devices.get(id + "");
        if (null != device) {
            Log.log(logName, getContext(device)).info(device.getId() + ": temporary key passed");
            IDevice d = findDeviceDescriptor(device, context);
            if (null != d) {
                try {
                    IChannel c = d.getChannel(ChannelType.PK4);
                    byte[] keyTemporary = (byte[]) c.getParameter("keyTemporary");
                    c.setParameter("keyCipher", keyTemporary);
                    c.removeParameter("keyTemporary");
                } catch (Exception ex) {
                    Log.log(logName, getContext(device)).warn(ex, ex);
                    signalNewKeyFail(device, context);
                }

                try {
                    ((IDevice) d.setActualized(true)).signalUpdate();
                    signalNewKeyApplied(device, context);
                } catch (Exception ex) {
                    Log.log(logName, getContext(device)).warn(ex, ex);
                }
            }
        }
    }

    /**
     * Key failures are reported as a custom envelope for the session's descriptor.
     */
    private void signalNewKeyFail(PK4Device device, Map<String, Object> context) {
        emitCustomMessage(device, Event.NEW_KEY_FAIL, context);
    }

    private void signalNewKeyApplied(PK4Device device, Map<String, Object> context) {
        emitCustomMessage(device, Event.NEW_KEY_APPLIED, context);
    }

    /**
     * Starts a key change. 0x20 sessions get a PK5 set-key subpacket with a fresh marker, and
     * others a PK4 temporary-key text command. When the send is accepted, the failure notice is
     * reset and temporaryKeyTs restarts the KEY_TIMEOUT window that checkKeyTimer checks. Returns
     * whether sendCommand accepted the command.
     */
    private boolean initiateKeyChange(PK4Device device, byte[] key) throws PK4Exception {
        IPK4Command command;
        if (device.getProtocolType() == 0x20) {
            IPK4OutSubpacket cm = new PK5CommandSetKeyOutSubpacket(device.emitSubpacketMarker(), key);
            command = new PK5CommandSetKey(cm, this);

        } else {
            command = new PK4SetTemporaryKeyCommand(key, this);
        }
        if (device.sendCommand(command)) {
            device.setKeyFailNotified(false);
            device.setTemporaryKeyTs(new Date());
            Log.log(logName, getContext(device)).info(device.getId() + ": key change initiated");
            return true;
        }
        return false;
    }

    @Override
    public void onDelivered(PK4Device device, boolean delivered, IPK4Command command, PK4MessageSubpacket result, Map<String, Object> context) {
        // do required (non-default) actions on key stored
        if (command instanceof PK4SetTemporaryKeyCommand || command instanceof PK5CommandSetKey) {
            if (delivered) {
                Log.log(logName, getContext(device)).debug(device.getId() + ": new key stored");
                sendApplyTemporaryKeyCommand(device);
            } else {
                signalNewKeyFail(device, context);
            }
        } else if (command instanceof PK4ApplyTemporaryKeyCommand || command instanceof PK5CommandApplyKey) {
            Log.log(logName, getContext(device)).debug(device.getId() + ": new key APPLIED");

        } else if (delivered)
            Log.log(logName, getContext(device)).debug("command delivered");
        else
            Log.log(logName, getContext(device)).warn("command NOT delivered");

        IDevice d = findDeviceDescriptor(device, context);
        if (null != d) {
            CommandDescriptor cmd = (CommandDescriptor) d.getCommandsQueue().poll();
            if (cmd != null) {
                d.getCommandsBean().put(new Date(System.currentTimeMillis()), cmd);
                Log.log(logName, getContext(device)).debug(device.getId() + ": command polled " + cmd);
            }
        }
    }

    /**
     * Sends an envelope with the given event, the descriptor number, the current time and the
     * session port. Returns false on any failure, including a missing descriptor.
     */
    private boolean emitCustomMessage(PK4Device device, Event type, Map<String, Object> context) {
        SortedProperties cc = new SortedProperties(context, null);
        try {
            Envelope envelope = new Envelope();
            IDevice dev = findDeviceDescriptor(device, context);

            envelope.setDevice(dev.getNumber());
            envelope.setTime(new Date(System.currentTimeMillis()));
            envelope.setEvent(type).setEventType(type.getType());
            envelope.setPort(device.getPort());
            dumpEnvelope(device, envelope);
            ((IEnvelopeHandler) cc.get("session.envelopeHandler")).handle(envelope);
            return true;

        } catch (Exception ex) {
            Log.log(logName, getContext(device)).error(ex, ex);
        }
        return false;
    }

    // send next command from commands queue
    private void performTasks(PK4Device device, Map<String, Object> context) throws PK4Exception {

        // Sends at most one thing per call. A pending 32-byte keyTemporary whose last change was
        // reported as failed is retried first, and an accepted retry ends the call. Otherwise the
        // queue head is sent: as a PK5 subpacket with a fresh marker for 0x20 sessions, and as a
        // text command for others. The head is only peeked and onDelivered removes it later.
        // Unsupported text commands are the exception: they are dropped here so they cannot block
        // the queue.
        IDevice d = findDeviceDescriptor(device, context);
        CommandDescriptor co = d != null ? (CommandDescriptor) d.getCommandsQueue().peek() : null;
        try {
            // Version 6 sessions get no key retry. A missing channel ends the call without sending
            // anything.
            if (device.getVersion() != 6) {
                IChannel channel = d.getChannel(ChannelType.PK4);
                try {
                    // device has key to set;
                    if (null != channel.getParameter("keyTemporary") &&
                            ((byte[]) channel.getParameter("keyTemporary")).length == 32) {
                        // retry after a key change failure was notified
                        if (device.isKeyFailNotified()) {
                            if (initiateKeyChange(device, (byte[]) channel.getParameter("keyTemporary"))) {
                                Log.log(logName, getContext(device)).warn(device.getId() + ": performTasks: initiateKeyChange");
                                return;
                            }
                        }
                    }
                } catch (ParameterNotFoundException ex) {
                }
            }
        } catch (ChannelNotFoundException ex) {
            Log.log(logName, getContext(device)).warn(device.getId() + ": performTasks: channel not found PK4", ex);
            return;
        } catch (Exception ex) {
            Log.log(logName, getContext(device)).error(ex, ex);
            return;
        }

        if (null == co) {
            // A null head in a non-empty queue means a null element was queued. It is removed so
            // the next tick can reach the following command.
            if (d.getCommandsQueue().size() > 0) {
                // null command received
                d.getCommandsQueue().poll();
                Log.log(logName, getContext(device)).info(device.getId() + ": performTasks: null command polled");
            }
            // nothing to send
            return;

        } else {

            // The marker comes from the session, so the answer to this command can be matched by
            // isCommandSent.
            if (device.getProtocolType() == 0x20) {
                IPK4OutSubpacket cm = createPk5Command(device.emitSubpacketMarker(), co);
                IPK4Command c = new PK5Command(cm, this);
                if (device.sendCommand(c)) {
                    Log.log(logName, getContext(device)).info(device.getId() + ": performTasks: executed command: " + co);
                    Log.log(logName, getContext(device)).dump(cm.compile());
                }
            } else {
                String cm = createCommand(d, co);
                // createCommand returns null for commands without a text form, which fails this
                // check.
                if (cm instanceof String) {
                    IPK4Command c = new PK4TextCommand(cm, this);
                    if (device.sendCommand(c)) {
                        Log.log(logName, getContext(device)).info(device.getId() + ": performTasks: executed command: " + cm);
                        Log.log(logName, getContext(device)).dump(c.compile(device).getData());
                    }

                } else {
                    Log.log(logName, getContext(device)).warn(device.getId() + ": performTasks: command not accepted: " + co);
                    d.getCommandsQueue().poll();
                }
            }
        }
    }

    /**
     * Second step of a key change, run from onDelivered once the new key is stored. 0x20 sessions
     * send a set-device-id subpacket carrying the id, and others the PK4 apply command. A
     * successful send restamps temporaryKeyTs, which gives the device a new KEY_TIMEOUT window to
     * come back under the new key.
     */
    private void sendApplyTemporaryKeyCommand(PK4Device device) {
        try {
            IPK4Command command;
            if (device.getProtocolType() == 0x20) {
                IPK4OutSubpacket cm = new PK5CommandSetDeviceIdOutSubpacket(device.emitSubpacketMarker(), device.getIdLong());
                command = new PK5CommandApplyKey(cm, this);
            } else command = new PK4ApplyTemporaryKeyCommand(this);
            if (device.sendCommand(command)) {
                Log.log(logName, getContext(device)).info(device.getId() + ": applying temporary key...");
                device.setTemporaryKeyTs(new Date());
            }
        } catch (Exception e) {
            Log.log(logName, getContext(device)).error(e, e);
        }
    }

    /**
     * Duplicate filter for the protocol parser. For sessions other than 0x20, a packet
     * byte-identical to the previous one returns true; any other packet becomes the new reference.
     * Example: the same datagram received twice returns false, then true. Unknown ids and 0x20
     * sessions return false.
     */
    @Override
    public boolean skipProcessing(String id, byte data[]) {

        PK4Device device = devices.get(id + "");
        if (null != device && device.getProtocolType() != 0x20) {

            if (null != device.getLastPacket()) {
                if (Arrays.equals(data, device.getLastPacket())) return true;
            }

            device.setLastPacket(data);
        }

        return false;
    }

    /**
     * Chooses ALARM_BY_BUTTON when the alarm's zone maps to a KTS sensor on the descriptor. Any
     * other sensor type, a missing descriptor or a lookup error returns null, and the caller then
     * builds the ordinary envelope.
     */
    private IEnvelope guessAlarmType(PK4Device device, PK4DeviceMessage m, PK4MessageSubpacket p, Map<String, Object> context) {
        IDevice d = findDeviceDescriptor(device, context);
        if (null == d) return null;

        try {
            ISensor t = d.getSensorByIndex((int) m.getZone().getNum());
            // check KTS
            if (t.getType() != SensorType.TYPE_KTS) return null;
            // it is KTS
            IEnvelope envelope = makeEnvelope(device, m, Event.ALARM_BY_BUTTON, context);
            return envelope;
        } catch (Exception e) {
            Log.log(logName, getContext(device)).error(device.getId() + ": " + e.toString(), e);
        }

        return null;
    }

    /**
     * Log tag of the form idHex:snHex version, with each id written as a 6-byte word in reversed
     * byte order.
     */
    private static String getContext(PK4Device dev) {
        return new ByteBuffer().reverse(true).put6Word(dev.getIdLong()).toHex() + ":" + new ByteBuffer().reverse(true).put6Word(dev.getHwLong()).toHex() + " " + dev.getVersion();
    }

    private void dumpEnvelope(PK4Device device, IEnvelope envelope) {
        Log.log(logName, getContext(device)).debug("Message from " + envelope.getDevice() + ", tail=" + envelope.getSensor() + ", section=" + envelope.getSection() + ", ext=" + envelope.getExtender() + ", id=" + envelope.getId() + ", type=" + envelope.getEventType() + ", code=" + envelope.getEvent() + ", time=" + envelope.getTime());
    }

    /**
     * Periodic entry from the host. The three checks run only if at least 1000 ms have passed
     * since session.lastCheck. The watchdog runs first, so sessions it takes offline are skipped
     * by the key and command checks, which look only at online sessions. session.lastCheck is then
     * restamped on every call.
     */
    @Override
    public boolean wakeUp(Map<String, Object> context) {
        SortedProperties cc = new SortedProperties(context, null);

        long period = System.currentTimeMillis() - (Long) context.get("session.lastCheck");
        if (period >= 1000) checkWatchdogTimer();
        if (period >= 1000) checkKeyTimer(context);
        if (period >= 1000) checkCommandTimer(context);

        cc.put("session.lastCheck", System.currentTimeMillis());
        return true;
    }

    /**
     * Answers from the text command table only, with no descriptor; a null command counts as
     * supported. Commands that exist only in createPk5Command, such as FactoryReset and SetTime,
     * are reported as unsupported.
     */
    @Override
    public boolean isCommandSupport(Command cmd) {
        return cmd == null || createCommand(null, new CommandDescriptor(cmd, null)) != null;
    }

    /**
     * Maps a command to the text sent to PK4 devices, or returns null if it has none. dev may be
     * null; it only affects GetConfig.
     */
    public static String createCommand(IDevice dev, CommandDescriptor cmd) {

        // The parameter becomes trimmed text; both null and the literal string null become empty.
        String param = cmd.getParameter() != null && !"null".equals(cmd.getParameter()) ? (cmd.getParameter() + "").trim() : "";

        switch (cmd.getCommand()) {

            case Check:
                return "OK " + param;
            case Arm:
                // Arm takes section[,safe]. Example: 2,safe gives "ac r2", 3 gives "ar r3", and an
                // empty parameter arms section 1 with "ar r1".
                return (param.split(",").length > 1 && "safe".equals(param.split(",")[1]) ? "ac r" : "ar r") + (param.isEmpty() ? "1" : param.split(",")[0]);
            case Disarm:
                return "da r" + (param.isEmpty() ? "1" : param.split(",")[0]);
            case GetConfig:
                // Devices that reported CF-11 get a leading 1: empty becomes cf-10 and 5 becomes
                // cf-15. Without that support the results are cf and cf-5.
                if (dev != null && dev.isSemicolonSupport())
                    param = param.isEmpty() ? "10" : "1" + param;
                return "cf" + (param.isEmpty() ? "" : "-" + param);
            case GetCondition:
                // The parameter is appended without a separator, e.g. 3 gives sf3.
                return "sf" + (param.isEmpty() ? "" : "" + param);
            case GetBalance:
                return "sb";
            case GetNoiseLevel:
                return "sf1";
            case GetSignalLevel:
                return "sf2";
            case GetSignalQuality:
                return "sf3";
            case GetLinkQuality:
                return "sf4";
            case GetGSMLevel:
                return "sf5";
            case GetPower:
                return "sf";
            case Raw:
                // Raw sends the trimmed parameter as is, so an absent parameter sends an empty
                // command.
                return param;
            // обновление прошивки
            case FirmwareDownload:
                return "hc1";
            case FirmwareBurn:
                return "hc2";
            case FirmwareURL:
                return "hs-" + param;
            case Lights:
                return "mm-" + param;
            case ConfPassword:
                return "ps-" + param;
            case Reboot:
                return "re";
            case GetLog:
                return "pl";
            case SetLogsLoadTime:
                return "lt-" + param;
            case DeleteLogs:
                return "dl";
            case LoadStop:
                return "ls";
            case GetDoings:
                return "mh";
        }
        return null;
    }

    /**
     * PK5 counterpart of createCommand, building binary subpackets under the given marker;
     * commands without a case return null. Unlike createCommand, the string null is not treated as
     * empty. Section and part numbers are read with Integer.parseInt, so a non-numeric value
     * throws NumberFormatException to the caller.
     */
    private PK5CommandOutSubpacket createPk5Command(int marker, CommandDescriptor cmd) {
        // pre-format command parameters
        String param = cmd.getParameter() == null ? "" : (cmd.getParameter() + "").trim();

        switch (cmd.getCommand()) {

            case Arm:
                // Example: 3,safe arms section 3 in safe mode, and an empty parameter arms section
                // 1 normally.
                return new PK5CommandArmOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "1" : param.split(",")[0]), (param.split(",").length > 1 && "safe".equals(param.split(",")[1])));
            case Disarm:
                return new PK5CommandDisarmOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "1" : param.split(",")[0]));


            case GetConfig:
                // An empty parameter requests config part 0.
                return new PK5CommandGetConfigOutSubpacket(marker, Integer.parseInt(param.isEmpty() ? "0" : param));


            case GetCondition:
                return new PK5CommandGetConditionOutSubpacket(marker);
            case GetBalance:
                return new PK5CommandGetBalanceOutSubpacket(marker);
            case GetNoiseLevel:
                // The query letters and the parameter are sent in a raw text subpacket, e.g.
                // GetNoiseLevel with 2 sends sf12.
                return new PK5CommandRawOutSubpacket(marker, "sf1"+param);
            case GetSignalLevel:
                return new PK5CommandRawOutSubpacket(marker, "sf2"+param);
            case GetSignalQuality:
                return new PK5CommandRawOutSubpacket(marker, "sf3"+param);
            case GetLinkQuality:
                return new PK5CommandRawOutSubpacket(marker, "sf4"+param);
            case GetGSMLevel:
                return new PK5CommandRawOutSubpacket(marker, "sf5"+param);
            case GetPower:
                return new PK5CommandGetConditionOutSubpacket(marker);



            case Raw:
                return new PK5CommandRawOutSubpacket(marker, param);

            // обновление прошивки
            case FirmwareDownload:
                return new PK5CommandFirmwareOutSubpacket(marker, 0);
            case FirmwareBurn:
                return new PK5CommandFirmwareOutSubpacket(marker, 1);
            case FirmwareURL:
                return new PK5CommandRawOutSubpacket(marker, "hs-" + param);

            case Lights:
                // Lights and ConfPassword append " ec" after the value in the raw text.
                return new PK5CommandRawOutSubpacket(marker, "mm-" + param + " ec");
            case ConfPassword:
                return new PK5CommandRawOutSubpacket(marker, "ps-" + param + " ec");
            case Reboot:
                return new PK5CommandRebootOutSubpacket(marker);

            case GetLog:
                // GetLog without a parameter sends a plain log request; with one, the parameter
                // must be a Date.
                if (cmd.getParameter() == null)
                    return new PK5CommandGetLogOutSubpacket(marker);
                return new PK5CommandGetLogOutSubpacket(marker, (Date) cmd.getParameter());
            case DeleteLogs:
                return new PK5CommandRawOutSubpacket(marker, "dl");
            case LoadStop:
                return new PK5CommandRawOutSubpacket(marker, "ls");

            case GetDoings:
                // GetDoings passes 0 only when there is no parameter; with any parameter the
                // one-argument form is used.
                if (cmd.getParameter() == null)
                    return new PK5CommandGetEventsOutSubpacket(marker, 0);
                return new PK5CommandGetEventsOutSubpacket(marker);

            case FactoryReset:
                return new PK5CommandFactoryResetOutSubpacket(marker);

            case SetTime:
                return new PK5CommandTimeSyncOutSubpacket(marker);
        }
        return null;
    }

    /**
     * Tells whether envelope e answers command cm, judged from the event and from src, which is
     * the event text followed by the source text or a single space. Arm and Disarm accept a set of
     * events and also need the section to match. It matches when there is no parameter, the
     * section is not positive, or the section's digits equal the trimmed parameter; section 2
     * matches parameter 2. Query commands look for fixed phrases in src, and commands without a
     * case return false.
     */
    @Override
    public boolean checkCommandResult(CommandDescriptor cm, IEnvelope e) {

        String src = e.getEvent().getMessage() + (e.getSourceMessage() != null && !e.getSourceMessage().toString().isEmpty() ? e.getSourceMessage() : " ");

        switch (cm.getCommand()) {

            case Arm:
                return (e.getEvent().isArm() || e.getEvent() == Event.ZONE_NOT_ARMED_BY_SMS || e.getEvent() == Event.ZONE_NOT_ARMED || e.getEvent() == Event.ZONE_NOT_ARMED_BY_REMOTE || e.getEvent() == Event.ZONE_NOT_ARMED_BY_USER || e.getEvent() == Event.AREA_ARMED_OUT_OF_TIME || e.getEvent() == Event.AREA_ARMED_BEFORE_TIME || e.getEvent() == Event.AREA_ARMED_AFTER_TIME || e.getEvent() == Event.AREA_ARMED_EXCLUDE || e.getEvent() == Event.ZONE_NOT_ARMED_OUT_OF_TIME || e.getEvent() == Event.REJECT_ARM) && (cm.getParameter() == null || e.getSection() <= 0 || (e.getSection() + "").equals((cm.getParameter() + "").trim()));
            case Disarm:
                return (e.getEvent().isDisarm() || e.getEvent() == Event.AREA_DISARMED_START
                        || e.getEvent() == Event.AREA_ARMED_OUT_OF_TIME) &&
                        (cm.getParameter() == null || e.getSection() <= 0
                                || (e.getSection() + "").equals((cm.getParameter() + "").trim()));

            case GetConfig:
                return src.contains(" ZN1-");

            case GetCondition:
            case GetPower:
                // Only the first comparison lower-cases src; the others match case exactly as
                // written.
                return src.toLowerCase().contains(" тампер-") || src.contains(" tamper-") ||
                        src.contains(" сигнал-") || src.contains(" signal-") ||
                        src.contains(" канал-") || src.contains(" kanal-") || src.contains(" ip:");

            case GetBalance:
                return src.contains(" Баланс ") || src.contains(" Balans ");

            case GetNoiseLevel:
                return src.contains(" Уровень шума ");
            case GetSignalLevel:
                return src.contains(" Уровень сигнала = ") ||
                        src.contains(" Уровень принимаемого сигнала = ");
            case GetSignalQuality:
                return src.contains(" Качество принимаемого сигнала ");
            case GetLinkQuality:
                return src.contains(" Качество связи ");
            case GetGSMLevel:
                return src.contains(" GSM") || src.contains(" Уровень сигнала = ") ||
                        src.contains(" Уровень принимаемого сигнала = ");

            // обновление прошивки
            case FirmwareDownload:
            case FirmwareBurn:
                // Firmware commands match any of hm1 to hm9 in any case; hm10 also matches through
                // its hm1 prefix.
                return src.toLowerCase().contains("hm1") || src.toLowerCase().contains("hm2") || src.toLowerCase().contains("hm3") || src.toLowerCase().contains("hm4") || src.toLowerCase().contains("hm5") || src.toLowerCase().contains("hm6") || src.toLowerCase().contains("hm7") || src.toLowerCase().contains("hm8") || src.toLowerCase().contains("hm9");

            case Lights:
                return src.toUpperCase().contains("MM-");
        }

        // unsupported command check
        return false;
    }

    /**
     * Parse device response text message
     */
    private boolean checkConfig(PK4Device dev, String textMessage, Map<String, Object> context) throws Exception, ReceiverNotFoundException {
        // Parses a device text answer, updates descriptor d in place and returns true if any
        // configuration token was seen. First the structured parser fills the configurator maps.
        // Then the text is split into tokens, range tokens are expanded, and each token is tested
        // against every rule below, so one token can trigger several rules. Changes set changed,
        // and the descriptor signals an update once at the end. A null descriptor returns false
        // with no effect.
        SortedProperties cc = new SortedProperties(context, null);

        IDevice d = findDeviceDescriptor(dev, context);

        boolean changed = false;
        boolean config = false;
        if (d == null) {
            return false;
        }

        try {
            HashMap<String, ValueDescription> map = Parser.parseConfig(textMessage);

            // A non-empty parse result is stored as both the device config and its current config,
            // and counts as a change.
            if (map.size() > 0) {
                changed = true;
                BoxForConfiguratorSingleton.getInstance().setConfigDevices(d.getId(), map);
                BoxForConfiguratorSingleton.getInstance().setConfigCurrent(d.getId(), map);
            }
        } catch (Exception e) {
            Log.log(logName, getContext(dev)).warn(e, e);
        }

        // токены: WS-/WK- до конца строки, текст в кавычках, остальное по пробелам
        Pattern xpt = Pattern.compile("WS-.+?(?=[\r\n])|WK-.+?(?=[\r\n])|[^\\\" ]*[\\\"].+?[\\\"]|[^ \n\r]+");
        // Example: for the text ZN1-1,2 LB3-"Front door" the tokens are ZN1-1,2 and LB3-"Front
        // door". WS- and WK- tokens need a following CR or LF to use their own alternative.
        Matcher xmt = xpt.matcher(textMessage);
        while (xmt.find()) {
            String topToken = xmt.group(0);
            List<String> tokenz = new ArrayList<>();
            // Range tokens expand into one token per index, inclusive: LM1:3-5 gives LM1-5, LM2-5
            // and LM3-5. A start above the end yields no tokens at all.
            Pattern pt = Pattern.compile("^([a-zA-Zа-яА-ЯёЁ!]+)(\\d+):(\\d+)-(.*)$");
            Matcher mt = pt.matcher(topToken.trim());
            if (mt.find()) {
                for (int i = Integer.parseInt(mt.group(2)); i <= Integer.parseInt(mt.group(3)); i++) {
                    tokenz.add(mt.group(1) + i + "-" + mt.group(4));
                }
            } else {
                tokenz.add(topToken);
            }

            for (String token : tokenz) {
                // Tokens are upper-cased before matching, so every rule below ignores case for
                // Latin and Cyrillic letters. Stored values such as labels and passwords end up in
                // upper case too.
                token = token.toUpperCase();
                pt = Pattern.compile("^CF-(\\d+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    // CF-11 turns semicolon support on, and a change from off to on queues
                    // GetConfig so the config is fetched again in the cf-1x form. Any other CF
                    // number turns it off.
                    if ("11".equals(mt.group(1))) {
                        boolean switched = !d.isSemicolonSupport();

                        d.setSemicolonSupport(true);
                        if (switched)
                            d.getCommandsQueue().add(new CommandDescriptor(Command.GetConfig));
                    } else {
                        d.setSemicolonSupport(false);
                    }
                }

                // TD starts a configuration pass: the type is stored, every section and sensor is
                // marked not actualized, and configuring is set. Later tokens re-actualize what
                // the device still has, and EC- or EZ- then removes whatever stayed unmarked.
                pt = Pattern.compile("^TD-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    String type = mt.group(1);
                    config = true;
                    changed = changed || !type.equals(d.getType());
                    d.setType(type);

                    // renew config in working mode
                    for (ISection s : d.getSections()) s.setActualized(false);
                    for (ISensor s : d.getSensors()) s.setActualized(false);
                    d.setConfiguring(true);
                    d.signalUpdate();
                }

                /**
                 *  LM{TAIL}-{TYPE}(.{DELAY_SEC})
                 *  DELAY_SEC - sensor delay in seconds
                 */
                Pattern pt1 = Pattern.compile("^LM(\\d+)-(\\d+)\\.(\\d+)$");
                // LM and LR give a sensor index, a SensorType ordinal and a delay in seconds,
                // converted to milliseconds. LM4-2.30 means sensor 4, ordinal 2, 30000 ms; LM4-2
                // means delay 0.
                Matcher mt1 = pt1.matcher(token.trim());
                Pattern pt2 = Pattern.compile("^LM(\\d+)-(\\d+)$");
                Matcher mt2 = pt2.matcher(token.trim());
                Pattern pt3 = Pattern.compile("^LR(\\d+)-(\\d+)\\.(\\d+)$");
                Matcher mt3 = pt3.matcher(token.trim());

                int code = -1;
                int type = -1;
                long time = 0;
                if (mt1.find()) {
                    config = true;
                    code = Integer.parseInt(mt1.group(1));
                    type = Integer.parseInt(mt1.group(2));
                    time = Long.parseLong(mt1.group(3)) * 1000;
                } else if (mt2.find()) {
                    config = true;
                    code = Integer.parseInt(mt2.group(1));
                    type = Integer.parseInt(mt2.group(2));
                    time = 0;
                } else if (mt3.find()) {
                    config = true;
                    code = Integer.parseInt(mt3.group(1));
                    type = Integer.parseInt(mt3.group(2));
                    time = Long.parseLong(mt3.group(3)) * 1000;
                }

                // shleifa found
                if (code != -1) {
                    // An existing sensor is updated only when its type or delay differs; a missing
                    // one is added. In both cases it is marked actualized for the current pass.
                    ISensor t;
                    try {
                        t = d.getSensorByIndex(code);
                        if (t.getType() != SensorType.values()[type] || t.getDelay() != time) {
                            t.setType(SensorType.values()[type]);
                            t.setDelay(time);
                            t.signalUpdate();
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Updated Device id:" + d.getId() + ", Tail:" + code + ", type:" + type + ", delay:" + time);
                        }
                    } catch (SensorNotFoundException ex) {
                        // ignore order - add in unordered list!
                        t = d.addSensor()
                                .setIndex(code)
                                .setDelay(time)
                                .setType(SensorType.values()[type])
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Tail:" + code + ", type:" + type + ", delay:" + time);
                    }
                    t.setActualized(true);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + code);
                }

                /**
                 *  ZN{DZONE}-{SHL}
                 *  DZONE - zone (section) index
                 *  SHL - shleifa list, comma delimited
                 */
                pt = Pattern.compile("^ZN(\\d+)-([\\d|,]+)$");
                // ZN binds a section to a comma-separated sensor list. ZN2-3,4 actualizes section
                // 2 and moves sensors 3 and 4 into it, creating any that are missing.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    config = true;
                    code = Integer.parseInt(mt.group(1));

                    ISection s;
                    try {
                        s = d.getSectionByIndex(code);
                    } catch (SectionNotFoundException ex) {
                        // ignore order - add to unordered list!
                        s = d.addSection()
                                .setIndex(code)
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Section:" + code);
                    }
                    s.setActualized(true);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Section:" + code);

                    String[] list = mt.group(2).split(",");
                    for (String str : list) {
                        int tid = Integer.parseInt(str.trim());
                        ISensor t;
                        try {
                            t = d.getSensorByIndex(tid);
                            // register changed shleifa
                            if (t.getSectionIndex() != code) {
                                t.setSectionIndex(code);
                                t.signalUpdate();
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Updated Device id:" + d.getId() + ", Tail:" + t.getIndex() + ", Section:" + code);
                            }

                        } catch (SensorNotFoundException ex) {
                            // ignore order - add to unordered list!
                            t = d.addSensor()
                                    .setIndex(tid)
                                    .setSectionIndex(code)
                                    .signalUpdate();
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Tail:" + code);
                        }
                        t.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + code);
                    }
                }

                /**
                 *  YZ{TZONE}-{DZONE}
                 *  TZONE - shleifa index
                 *  DZONE - zone (section) index, 0 mean - no zone
                 */
                pt = Pattern.compile("^YZ(\\d+)-(\\d+)$");
                // YZ assigns one sensor to a section; section 0 is stored as -1 and creates no
                // section. Example: YZ5-0 leaves sensor 5 with section -1, while YZ5-2 actualizes
                // section 2 and moves sensor 5 there.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    config = true;
                    int sensorIndex = Integer.parseInt(mt.group(1));
                    int sectionIndex = Integer.parseInt(mt.group(2));
                    sectionIndex = sectionIndex == 0 ? -1 : sectionIndex;
                    if (sectionIndex > 0) {
                        ISection s;
                        try {
                            s = d.getSectionByIndex(sectionIndex);
                        } catch (SectionNotFoundException ex) {
                            // ignore order - add to unordered list!
                            s = d.addSection()
                                    .setIndex(sectionIndex)
                                    .signalUpdate();
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Section:" + sectionIndex);
                        }
                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Section:" + sectionIndex);
                    }

                    ISensor t;
                    try {
                        t = d.getSensorByIndex(sensorIndex);
                        // register changed shleifa
                        if (t.getSectionIndex() != sectionIndex) {
                            t.setSectionIndex(sectionIndex);
                            t.signalUpdate();
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Updated Device id:" + d.getId() + ", Tail:" + t.getIndex() + ", Section:" + sectionIndex);
                        }

                    } catch (SensorNotFoundException ex) {
                        // ignore order - add to unordered list!
                        t = d.addSensor()
                                .setIndex(sensorIndex)
                                .setSectionIndex(sectionIndex)
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Tail:" + sensorIndex);
                    }
                    t.setActualized(true);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + sensorIndex);
                }

/*
            BL-{VALUE}
 */
                pt = Pattern.compile("^BL-(\\d+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    code = Integer.parseInt(mt.group(1));
                }
/*
            Configuration password
 */
                pt = Pattern.compile("^PS-(.+)$");
                // PS stores the configuration password, upper-cased, and always counts as a
                // change.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    // new configuration password utilized
                    String pass = mt.group(1);
                    d.setPassword(pass);
                    changed = true;
                }
                /**
                 * RL{TAIL}-{TYPE}.{...} RADIO EXTENDER INFO
                 */
                pt = Pattern.compile("^RL(\\d+)-(\\d+)\\.(.+)$");
                // RL describes an extender by index and ExtenderType ordinal. An existing
                // non-empty radio extender is left alone, and a missing one is created only for a
                // positive type. The type is then written, and an extender whose type comes out
                // Unknown is removed again.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    code = Integer.parseInt(mt.group(1));
                    type = Integer.parseInt(mt.group(2));
                    IExtender e = null;
                    try {
                        e = d.getExtenderByIndex(null, code);
                        // existing radio extender !!!
                        if (e.getType() == ExtenderType.Radio && !e.isEmpty()) {
                            // not update !
                            e = null;
                        }
                    } catch (ExtenderNotFoundException ex) {
                        if (type > 0) {
                            // not insert if empty
                            e = d.addExtender().setIndex(code).signalUpdate();
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code);
                        }
                    }
                    // non-removeable extender to update?
                    if (e != null) {
                        changed = changed || e.getType().ordinal() != type;
                        e.setType(ExtenderType.values()[type]);
                        e.signalUpdate();
                        // register changed extender
                        if (e.getType() == ExtenderType.Unknown) {
                            Log.log(logName, getContext(dev)).debug("Device id:" + d.getId() + ", REMOVE Extender:" + code);
                            d.removeExtender(e.getType(), e.getIndex());
                            changed = true;
                        }
                    }
                }

                /**
                 * ZR{TAIL}-{SHL_COUNT}.{SH}[,SH,SH,...,SH]*
                 * SH - shleifa, 0 value is skipped
                 */
                pt = Pattern.compile("^ZR(\\d+)-(\\d+)\\.(.+)$");
                // ZR lists the sensors behind an extender. ZR3-2.5,0,7 with count 2 links sensors
                // 5 and 7 to extender 3, skipping zeros and empty items; new sensors go into
                // section 1. Nothing is linked when the count is 0 or the extender is a non-empty
                // radio one.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    code = Integer.parseInt(mt.group(1));
                    int count = Integer.parseInt(mt.group(2));
                    String[] zones = mt.group(3).split(",");
                    IExtender e = null;
                    try {
                        e = d.getExtenderByIndex(null, code);
                        // existing radio extender !!!
                        if (e.getType() == ExtenderType.Radio && !e.isEmpty()) {
                            // not update !
                            e = null;
                        }
                    } catch (ExtenderNotFoundException ex) {
                        if (count > 0) {
                            // not insert if empty
                            e = d.addExtender().setIndex(code).signalUpdate();
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code);
                        }
                    }

                    // non-removeable extender to update?
                    if (e != null && count > 0) {
                        for (String z : zones) {
                            if (!z.isEmpty()) {
                                int sCode = Integer.parseInt(z);
                                if (sCode != 0) {
                                    ISensor s = null;
                                    try {
                                        s = d.getSensorByIndex(sCode);
                                    } catch (SensorNotFoundException ex) {
                                        // ignore order - add to unordered list!
                                        s = d.addSensor()
                                                .setIndex(sCode)
                                                .setSectionIndex(1)     // always with 1st zone
                                                .signalUpdate();
                                        changed = true;
                                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code + ", Sensor:" + sCode);
                                    }
                                    s.setActualized(true);
                                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + sCode);

                                    // register changed extender for sensor
                                    if (s.getExtenderIndex() != code) {
                                        s.setExtenderIndex(e.getType(), code);
                                        s.signalUpdate();
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // ZS tokens are handled in isZS, which actualizes the sensors they list.
                isZS(d, token, changed, logName, dev);

                /**
                 * RA{TAIL}-{SH_COUNT}.{SH}   REC AS SHL
                 */
                pt = Pattern.compile("^RA(\\d+)-(\\d+)\\.(\\d+)$");
                // RA gives an extender index, a count and a start value; the branches below depend
                // on which of the last two are zero.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    code = Integer.parseInt(mt.group(1));
                    int count = Integer.parseInt(mt.group(2));
                    int start = Integer.parseInt(mt.group(3));
                    IExtender e = null;
                    try {
                        e = d.getExtenderByIndex(null, code);
                        // existing radio extender !!!
                        if (e.getType() == ExtenderType.Radio && !e.isEmpty()) {
                            // not update !
                            e = null;
                        }
                    } catch (ExtenderNotFoundException ex) {
                        e = d.addExtender().setIndex(code).signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code);
                    }
                    // non-removeable extender to update?
                    if (e != null) {
                        // With a count, sensors start to start+count-1 are actualized and linked;
                        // RA2-3.10 links sensors 10, 11 and 12 to extender 2. A zero count with a
                        // non-zero start sets the extender's section to start. When both are zero,
                        // the extender is removed and its non-radio sensors are unlinked.
                        if (count != 0) {
                            for (int i = 0; i < count; i++) {
                                ISensor s = null;
                                try {
                                    s = d.getSensorByIndex(start + i);
                                } catch (SensorNotFoundException ex) {
                                    // ignore order - add to unordered list!
                                    s = d.addSensor()
                                            .setIndex(start + i)
                                            .setSectionIndex(1)     // always with 1st zone
                                            .signalUpdate();
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code + ", Sensor:" + (start + i));
                                }
                                s.setActualized(true);
                                Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + (start + i));

                                // register changed extender for sensor
                                if (s.getExtenderIndex() != code) {
                                    s.setExtenderIndex(e.getType(), code);
                                    s.signalUpdate();
                                    changed = true;
                                }
                            }

                        } else if (start != 0) {
                            // update extender section
                            changed = changed || e.getSectionIndex() != start;
                            e.setSectionIndex(start);
                            e.signalUpdate();
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code + ", Section:" + start);
                        } else {
                            // disconnected or no sections, same as
                            // empty RA100-0.0
                            d.removeExtender(e.getType(), e.getIndex());
                            for (ISensor s : d.getSensors()) {
                                if (s.getExtenderIndex() == code && !s.isRadioSensor()) {
                                    s.setExtenderIndex(e.getType(), -1);
                                    s.signalUpdate();
                                }
                            }
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Device id:" + d.getId() + ", REMOVE Extender:" + code);
                        }
                    }
                }

                /**
                 * XXDR{TAIL}-{ONE}.{TWO}
                 */
                pt = Pattern.compile("^XXDR(\\d+)-(\\d+)\\.(\\d+)$");
                // XXDR describes a radio extender with up to two radio sensors. The extender is
                // looked up as URadio, created if missing, and then typed Radio. If both values
                // are zero or less, it is removed from the list and its radio sensors are
                // unlinked. Otherwise each positive value becomes a radio sensor in section 1
                // linked to this extender.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    code = Integer.parseInt(mt.group(1));
                    int one = Integer.parseInt(mt.group(2));
                    int two = Integer.parseInt(mt.group(3));
                    IExtender e = null;
                    try {
                        e = d.getExtenderByIndex(ExtenderType.URadio, code);
                    } catch (ExtenderNotFoundException ex) {
                        e = d.addExtender()
                                .setIndex(code)
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code);
                    }
                    e.setType(ExtenderType.Radio);
                    if (one <= 0 && two <= 0) {
                        if (e.getType() == ExtenderType.Radio) {
                            d.getExtenders().remove(e);
                            for (ISensor s : d.getSensors()) {
                                if (s.getExtenderIndex() == code && s.isRadioSensor()) {
                                    s.setExtenderIndex(e.getType(), -1);
                                }
                            }
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Device id:" + d.getId() + ", REMOVE Extender:" + code);
                        }
                    } else {
                        if (one > 0) {
                            ISensor s = null;
                            try {
                                s = d.getSensorByIndex(one);
                            } catch (SensorNotFoundException ex) {
                                // ignore order - add to unordered list!
                                s = d.addSensor()
                                        .setIndex(one)
                                        .setSectionIndex(1)     // always with 1st zone
                                        .setRadioSensor(true)
                                        .signalUpdate();
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code + ", Sensor:" + (one));
                            }
                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + one);

                            // register changed extender for sensor
                            if (s.getExtenderIndex() != code) {
                                s.setExtenderIndex(e.getType(), code);
                                changed = true;
                            }
                        }
                        if (two > 0) {
                            ISensor s = null;
                            try {
                                s = d.getSensorByIndex(two);
                            } catch (SensorNotFoundException ex) {
                                // ignore order - add to unordered list!
                                s = d.addSensor()
                                        .setIndex(two)
                                        .setSectionIndex(1)     // always with 1st zone
                                        .setRadioSensor(true)
                                        .signalUpdate();
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Extender:" + code + ", Sensor:" + (one));
                            }
                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + one);

                            // register changed extender for sensor
                            if (s.getExtenderIndex() != code) {
                                s.setExtenderIndex(e.getType(), code);
                                changed = true;
                            }
                        }
                    }
                }

                /**
                 * LB{TAIL}-{LABEL}
                 */
                pt = Pattern.compile("^LB(\\d+)-(.+)$");
                // LB sets a sensor label. The label is written only if the sensor has none, but
                // any difference from the current label counts as a change.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    code = Integer.parseInt(mt.group(1));
                    String name = mt.group(2);
                    ISensor s;
                    try {
                        s = d.getSensorByIndex(code);
                    } catch (SensorNotFoundException ex) {
                        // ignore order - add to unordered list!
                        s = d.addSensor()
                                .setIndex(code)
                                .setSectionIndex(1)     // always with 1st zone
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Sensor:" + code);
                    }
                    s.setActualized(true);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + code);

                    // register changed shleifa
                    changed = changed || !name.equals(s.getDescription());
                    if (s.getDescription().isEmpty())
                        s.setDescription(name);
                    s.signalUpdate();
                }

                // Определение типа шлейфа
                /**
                 * LW{TAIL}-{TYPE}.{MASK}.{DELAY_SEC}(,{OUT_SEC})
                 */
                pt1 = Pattern.compile("^LW(\\d+)-(\\d+)\\.(\\d+)\\.(\\d+)$");
                // LW{sensor}-{type}.{mask}.{delay}[,{exit}] redefines a sensor. The delay goes to
                // the sensor and the exit time to the sensor's section, both in milliseconds; zero
                // values keep the old value.
                mt1 = pt1.matcher(token.trim());
                pt2 = Pattern.compile("^LW(\\d+)-(\\d+)\\.(\\d+)\\.(\\d+),(\\d+)$");
                mt2 = pt2.matcher(token.trim());
                // code is reset because earlier rules in this token loop reuse it; without the
                // reset, a value left by another rule would run this block.
                code = -1;
                int mask = -1;
                long out = -1L;
                if (mt1.find()) {
                    code = Integer.parseInt(mt1.group(1));
                    type = Integer.parseInt(mt1.group(2));
                    mask = Integer.parseInt(mt1.group(3));
                    time = Long.parseLong(mt1.group(4)) * 1000;
                } else if (mt2.find()) {
                    code = Integer.parseInt(mt2.group(1));
                    type = Integer.parseInt(mt2.group(2));
                    mask = Integer.parseInt(mt2.group(3));
                    time = Long.parseLong(mt2.group(4)) * 1000;
                    out = Long.parseLong(mt2.group(5)) * 1000;
                }
                if (code != -1) {
                    ISensor s;
                    try {
                        s = d.getSensorByIndex(code);
                    } catch (SensorNotFoundException ex) {
                        // ignore order - add to unordered list!
                        s = d.addSensor()
                                .setIndex(code)
                                .setSectionIndex(1)     // always with 1st zone
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Sensor:" + code);
                    }

                    if (time > 0L)
                        s.setDelay(time);

                    if (out > 0L) {
                        try {
                            ISection sec = d.getSectionByIndex(s.getSectionIndex());
                            sec.setDelay(out);
                        } catch (SectionNotFoundException ex) {
                        }
                    }

                    // update sensor data
                    switch (type) {
                        // The type picks the action: 0 and 1 remove the sensor, 2 to 5 set a
                        // SensorType from the mask bits, and other values only refresh it.
                        // Example: LW7-5.10.0 has mask 10; bits 32 and 1 are clear and (10 & 10)
                        // == 10, so the type is TYPE_PASS_BR. LW7-5.0.15 has no mask bits but a
                        // delay, so it becomes TYPE_ENTRANCE.
                        case 0: {
                            // deleted sensor
                            d.removeSensor(code).signalUpdate();
                            s = null;
                        }
                        break;
                        case 1:
                            // shleifa excluded
                            s.setType(SensorType.TYPE_SKIP);
                            s.setStatus(SensorStatus.UNUSED);
                            d.removeSensor(code);
                            s = null;
                            break;
                        case 2:
                            if ((mask & 2) != 0) s.setType(SensorType.TYPE_PATRUL);
                            else if ((mask & 4) != 0) s.setType(SensorType.TYPE_GAS);
                            else if ((mask & 8) != 0) s.setType(SensorType.TYPE_WATER);
                            break;
                        case 3:
                            // control
                            s.setType(SensorType.TYPE_CONTROL);
                            break;
                        case 4:
                            // fire (with restoring)
                            if ((mask & 1) != 0) s.setType(SensorType.TYPE_FIRE_T1_CR);
                            else s.setType(SensorType.TYPE_FIRE_T1);
                            break;
                        case 5:
                            // security
                            if ((mask & 32) != 0) s.setType(SensorType.TYPE_PATRUL);
                            else if ((mask & 1) != 0) s.setType(SensorType.TYPE_KTS);
                            else if ((mask & 10) == 10) s.setType(SensorType.TYPE_PASS_BR);
                            else if ((mask & 2) != 0) s.setType(SensorType.TYPE_PASS);
                            else if ((mask & 8) != 0) s.setType(SensorType.TYPE_SECURITY_BR);
                            else if (time > 0L) s.setType(SensorType.TYPE_ENTRANCE);
                            else s.setType(SensorType.TYPE_SECURITY);
                            break;
                    }
                    // A removed sensor is logged as ignored instead of being actualized.
                    if (s != null) {
                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id: " + d.getId() + ", Tail:" + code);
                        s.signalUpdate();
                    } else {
                        Log.log(logName, getContext(dev)).debug("Tail ignored: " + code);
                    }
                }

                /**
                 * Tail actualization
                 */
                boolean occurrs = false;
                // Tail status tokens use four prefixes, in Cyrillic and Latin; the short Latin L
                // form also marks the device as having no sections. LM, LR, LW and LB have a
                // letter right after L, so they do not match the L rule.
                pt = Pattern.compile("^ШЛ(\\d+)-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    occurrs = true;
                } else {
                    pt = Pattern.compile("^L(\\d+)-(.+)$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        if (!d.isNoSections()) {
                            d.setNoSections(true);
                            d.signalUpdate();
                            changed = true;
                        }
                        occurrs = true;
                    } else {
                        pt = Pattern.compile("^ЗОНА(\\d+)-(.+)$");
                        mt = pt.matcher(token.trim());
                        if (mt.find()) {
                            occurrs = true;
                        } else {
                            pt = Pattern.compile("^ZONA(\\d+)-(.+)$");
                            mt = pt.matcher(token.trim());
                            if (mt.find()) {
                                occurrs = true;
                            }
                        }
                    }
                }
                if (occurrs) {
                    config = true;
                    code = Integer.parseInt(mt.group(1));
                    ISensor s;
                    try {
                        s = d.getSensorByIndex(code);
                    } catch (SensorNotFoundException ex) {
                        // ignore order - add to unordered list!
                        s = d.addSensor()
                                .setIndex(code)
                                .setSectionIndex(1)     // always with 1st zone
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Sensor:" + code);
                    }
                    s.setActualized(true);
                    ISection section = null;
                    try {
                        section = d.getSectionByIndex(s.getSectionIndex());
                    } catch (SectionNotFoundException ex) {
                    }
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + code);

                    // update sensor status, simple
                    switch (mt.group(2)) {
                        // Status words are matched exactly, in Cyrillic and transliterated
                        // spellings; unknown words leave the status unchanged.
                        case "ВЗЯТА":
                        case "НОРМА":
                        case "ВЗЯТ":
                        case "NORMA":
                        case "VZYAT":
                            changed = changed || s.getStatus() != SensorStatus.NORMA;
                            s.setStatus(SensorStatus.NORMA);
                            s.signalUpdate();
                            break;
                        // A violated tail becomes UNLOCK when its section is known and not under
                        // guard, and ALERT otherwise.
                        case "НАРУШЕНА":
                        case "НАРУШЕН":
                        case "НАР.":
                        case "NAR.":
                            // check status
                            if (null != section && section.getGuardStatus() == GuardStatus.NotGuard) {
                                changed = changed || s.getStatus() != SensorStatus.UNLOCK;
                                s.setStatus(SensorStatus.UNLOCK);
                            } else {
                                changed = changed || s.getStatus() != SensorStatus.ALERT;
                                s.setStatus(SensorStatus.ALERT);
                            }
                            s.signalUpdate();
                            break;
                        case "ТРЕВОГА":
                        case "TREVOGA":
                            changed = changed || s.getStatus() != SensorStatus.ALERT;
                            s.setStatus(SensorStatus.ALERT);
                            s.signalUpdate();
                            break;
                        case "СНЯТА":
                        case "СНЯТ":
                        case "SNYAT":
                            changed = changed || s.getStatus() != SensorStatus.UNLOCK;
                            s.setStatus(SensorStatus.UNLOCK);
                            s.signalUpdate();
                            break;
                        case "НЕИСПРАВ.":
                        case "NEISPRAV.":
                            changed = changed || s.getStatus() != SensorStatus.FAULT;
                            s.setStatus(SensorStatus.FAULT);
                            s.signalUpdate();
                            break;
                        case "НЕИСПОЛЬЗ.":
                        case "NEISPOL^Z.":
                        case "NEISPOL'Z.":
                            changed = changed || s.getStatus() != SensorStatus.UNUSED;
                            s.setStatus(SensorStatus.UNUSED);
                            s.signalUpdate();
                            break;
                        case "ВЗЛОМ":
                        case "VZLOM":
                            changed = changed || s.getStatus() != SensorStatus.BREAK;
                            s.setStatus(SensorStatus.BREAK);
                            s.signalUpdate();
                            break;
                        case "ПОЖАР":
                            changed = changed || s.getStatus() != SensorStatus.ALERT;
                            s.setStatus(SensorStatus.ALERT);
                            s.signalUpdate();
                            break;
                        case "ВНИМ. ПОЖАР":
                            changed = changed || s.getStatus() != SensorStatus.ATTENTION;
                            s.setStatus(SensorStatus.ATTENTION);
                            s.signalUpdate();
                            break;
                    }
                }

                /**
                 * OM-{DELAY_IN_HOURS} - test interval
                 */
                pt = Pattern.compile("^OM-(\\d+)$");
                // OM marks the text as configuration; hours are converted to milliseconds, e.g.
                // OM-24 gives 86400000.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    config = true;
                    long l = Integer.parseInt(mt.group(1)) * 1000L * 60L * 60L;
                }

                /**
                 * Section actualization
                 */
                occurrs = false;
                pt = Pattern.compile("^РЗД(\\d+)-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    occurrs = true;
                } else {
                    pt = Pattern.compile("^RZD(\\d+)-(.+)$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        occurrs = true;
                    }
                }

                // A section token creates the section if needed, recalculates its condition and
                // then applies the guard word.
                if (occurrs) {
                    config = true;
                    code = Integer.parseInt(mt.group(1));
                    ISection s;
                    try {
                        s = d.getSectionByIndex(code);
                    } catch (SectionNotFoundException ex) {
                        s = d.addSection()
                                .setIndex(code)
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Section:" + code);
                    }
                    s.setActualized(true);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Section:" + code);
                    s.calcCondition();

                    // update section status, simple
                    switch (mt.group(2).toUpperCase()) {
                        // Arming a section sets each of its sensors not already in an armed status
                        // to NORMA; disarming sets the armed ones to UNLOCK.
                        case "ВЗЯТ":
                        case "VZYAT":
                            changed = changed || s.getGuardStatus() != GuardStatus.Guard;
                            s.setGuardStatus(GuardStatus.Guard);
                            for (ISensor x : d.getSensors()) {
                                if (x.getSectionIndex() == code && !x.isStatusArmed()) {
                                    ((ISensor) x.setStatus(SensorStatus.NORMA).setActualized(true)).signalUpdate();
                                }
                            }
                            s.signalUpdate();
                            break;
                        case "СНЯТ":
                        case "SNYAT":
                            changed = changed || s.getGuardStatus() != GuardStatus.NotGuard;
                            s.setGuardStatus(GuardStatus.NotGuard);
                            for (ISensor x : d.getSensors()) {
                                if (x.getSectionIndex() == code && x.isStatusArmed()) {
                                    ((ISensor) x.setStatus(SensorStatus.UNLOCK).setActualized(true)).signalUpdate();
                                }
                            }
                            s.signalUpdate();
                            break;
                    }
                }

                // phones
                /**
                 * CT{SIM}-{BALANCE_LIMIT}
                 */
                pt = Pattern.compile("^CT(\\d+)-(.+)$");
                // CT sets the balance limit of a SIM slot, creating the phone entry if it is
                // missing.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    config = true;
                    int sn = Integer.parseInt(mt.group(1));
                    IPhone p;
                    try {
                        p = d.getPhone(sn);
                    } catch (PhoneNotFoundException ex) {
                        p = d.addPhone().setSimNumber(sn);
                        p.signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", SIM:" + sn);
                    }
                    // update
                    int lim = Integer.parseInt(mt.group(2));
                    changed = changed || p.getBalanceLimit() != lim;
                    p.setBalanceLimit(lim);
                    p.signalUpdate();
                }

                /**
                 *  II-{IMEI}
                 */
                pt = Pattern.compile("^II-(\\d+)");
                mt = pt.matcher(token.trim());
                // The IMEI is stored only while the descriptor has none. The pattern is not
                // anchored at the end, so II-123AB stores 123.
                if (mt.find() && d.getImei().isEmpty() && !mt.group(1).isEmpty()) {
                    d.setImei(mt.group(1));
                }
                /**
                 * PH{SIM}-{NUMBER}
                 */
                pt = Pattern.compile("^PH(\\d+)-(.+)$");
                mt = pt.matcher(token.trim());
                // PH sets a SIM slot's phone number, creating the slot if needed, and always
                // counts as a change.
                if (mt.find()) {
                    config = true;
                    int sn = Integer.parseInt(mt.group(1));
                    String phone = mt.group(2).trim();

                    IPhone p = null;
                    try {
                        p = d.getPhone(sn);
                    } catch (PhoneNotFoundException ex) {
                        p = d.addPhone().setSimNumber(sn);
                    }
                    // update
                    p.setPhoneNumber(phone);
                    changed = true;
                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", SIM:" + sn);
                }

                /**
                 *  SH{SIM}-{CCID}
                 */
                pt = Pattern.compile("^SH(\\d+)-(.+)$");
                mt = pt.matcher(token.trim());
                // SH reports the CCID of a SIM slot and raises SIM change events.
                if (mt.find()) {
                    config = true;
                    int sn = Integer.parseInt(mt.group(1));
                    String ccid = mt.group(2);

                    IPhone p = null;
                    boolean checkservice = false;
                    boolean isInAlarm = false;
                    boolean withObjects = false;

                    IPhone pp = null;
                    try {
                        pp = d.getPhone(sn);
                    } catch (PhoneNotFoundException ex) {
                        pp = d.addPhone().setSimNumber(sn);
                    }
                    List<ISection> listsections = d.getSections();
                    // A new CCID against a non-empty stored one is a SIM change. If the device has
                    // sections, none is blocked and it is not in engineer mode, SIM_CHANGED is
                    // raised and the stored CCID is kept, so each later report with the new CCID
                    // raises it again. Otherwise slot 1 or 2 gets REMOVE_SIM1 or REMOVE_SIM2, the
                    // new CCID is stored and the number cleared.
                    if (!ccid.equals(pp.getCcid()) && !pp.getCcid().isEmpty()) {
                        for (ISection sec : listsections) {
                            if (sec.isBlocked()) checkservice = true;
                            if (!d.isEngineerMode())
                                withObjects = true;
                        }
                        if (!checkservice && withObjects) {
                            isInAlarm = true;
                            try {
                                IEnvelope env = new Envelope()
                                        .setGenerated(true)
                                        .setPort((Integer) d.getChannel(channelType).getParameter("port"))
                                        .setDevice(d.getNumber())
                                        .setEvent(Event.SIM_CHANGED)
                                        .setEventType(Event.SIM_CHANGED.getType())
                                        .setValue(" " + sn + (pp.getPhoneNumber().isEmpty() ? " " : (" (номер телефона " + pp.getPhoneNumber() + ")")));
                                ((IEnvelopeHandler) cc.get("session.envelopeHandler")).handle(env);
                            } catch (ChannelNotFoundException | ParameterNotFoundException ex) {
                                Log.log(logName, getContext(dev)).warn(ex, ex);
                            }
                        } else {
                            // Создание события о смене симки
                            try {
                                IEnvelope env = null;
                                if (sn == 1)
                                    env = new Envelope().setEvent(Event.REMOVE_SIM1).setEventType(Event.REMOVE_SIM1.getType());
                                if (sn == 2)
                                    env = new Envelope().setEvent(Event.REMOVE_SIM2).setEventType(Event.REMOVE_SIM2.getType());
                                if (env != null) {
                                    env.setGenerated(true)
                                            .setPort((Integer) d.getChannel(channelType).getParameter("port"))
                                            .setDevice(d.getNumber())
                                            .setValue("(Заменена SIM-карта " +
                                                    (pp.getPhoneNumber().isEmpty() ? " " : (" c номером телефона " + pp.getPhoneNumber())) + ")");
                                    ((IEnvelopeHandler) cc.get("session.envelopeHandler")).handle(env);
                                    pp.setCcid(ccid);
                                    pp.setPhoneNumber("");
                                    p = pp;
                                }
                            } catch (ChannelNotFoundException | ParameterNotFoundException ex) {
                                Log.log(logName, getContext(dev)).warn(ex, ex);
                            }
                            isInAlarm = false;
                        }
                    } else {
                        p = pp;
                        // Same CCID, or none stored yet: an empty stored CCID simply takes the
                        // reported one.
                        if (pp.getCcid().isEmpty()) {
                            p.setCcid(ccid);
                            isInAlarm = false;
                        }
                    }

                    // Reached with p null when the remove branch built no envelope, for slot 3 or
                    // after a lookup error; a new phone entry with this CCID is then added.
                    if (p == null && !isInAlarm) {
                        p = d.addPhone().setSimNumber(sn)
                                .setCcid(ccid)
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", SIM:" + sn);
                    }
                }


                /**
                 * «ВЗЛОМ»-   вскрытие корпуса    TAMPER-ВЗЛОМ
                 */
                occurrs = false;
                pt = Pattern.compile("^ВЗЛОМ$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                } else {
                    pt = Pattern.compile("^VZLOM$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                    }
                }

                if (occurrs) {
                    changed = changed || !d.isBoxOpened();
                    d.setBoxOpened(true);
                    d.signalUpdate();
                    config = true;
                }

                /**
                 * «ТЕМПЕРАТУРА»-Температура в корпусе в норме ТЕМПЕРАТУРА-НОРМА
                 */
                occurrs = false;
                // Temperature tokens carry an index and a state. NORMA clears both flags, the
                // lowered state sets cold and the raised state sets hot; each change of state
                // counts as a change.
                pt = Pattern.compile("^ТЕМПЕРАТУРА(\\d+)-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    occurrs = true;
                } else {
                    pt = Pattern.compile("^TEMPERATURA(\\d+)-(.+)$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        occurrs = true;
                    }
                }
                if (occurrs) {
                    switch (mt.group(2)) {
                        case "НОРМА":
                        case "NORMA":
                            changed = changed || d.isCold() || d.isHot();
                            d.setHot(false);
                            d.setCold(false);
                            break;
                        case "ПОНИЖ.":
                        case "PONIZH.":
                            changed = changed || !d.isCold();
                            d.setHot(false);
                            d.setCold(true);
                            break;
                        case "ПОВЫШ.":
                        case "POVYSH.":
                            changed = changed || !d.isHot();
                            d.setHot(true);
                            d.setCold(false);
                            break;
                    }
                    config = true;
                }

                /**
                 *  «ВЗЯТ»  - На объекте взят режим «Охрана»  VZYAT     «Under Guard»
                 */
                occurrs = false;
                pt = Pattern.compile("^ВЗЯТ$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    occurrs = true;
                } else {
                    pt = Pattern.compile("^VZYAT$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        occurrs = true;
                    }
                }
                if (occurrs) {
                    if (!d.isNoSections()) {
                        d.setLinkStatus(LinkStatus.GPRS);
                        d.setNoSections(true);      // controller without sections
                        d.signalUpdate();
                        changed = true;
                    }
                    config = true;
                    code = 1;
                    ISection s;
                    try {
                        s = d.getSectionByIndex(code);
                    } catch (SectionNotFoundException ex) {
                        s = d.addSection()
                                .setIndex(code)
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Section:" + code);

                    }
                    s.setActualized(true);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Section:" + code);
                    s.calcCondition();
                    changed |= s.getGuardStatus() != GuardStatus.Guard;
                    s.setGuardStatus(GuardStatus.Guard);
                    s.signalUpdate();
                    // normalize section sensors, except excluded, alarmed and faulty
                    for (ISensor se : d.getSensors()) {
                        if (se.getSectionIndex() == s.getIndex() && !se.isExcluded() && !se.isStatusAlarm() && !se.isStatusFault()) {
                            changed |= se.getStatus() != SensorStatus.NORMA;
                            se.setStatus(SensorStatus.NORMA);
                            se.signalUpdate();
                        }
                    }
                }
                /**
                 *  «СНЯТ» На объекте снят режим «Охрана»  SNYAT     ”Unguard”.
                 */
                occurrs = false;
                // Bare unguard word: section 1 is taken off guard and its ordinary sensors are set
                // to UNLOCK. Fire, KTS, control, gas and water sensors keep their status, as do
                // excluded, alarmed and faulty ones.
                pt = Pattern.compile("^СНЯТ$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    occurrs = true;
                } else {
                    pt = Pattern.compile("^SNYAT$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        occurrs = true;
                    }
                }
                if (occurrs) {
                    if (!d.isNoSections()) {
                        d.setLinkStatus(LinkStatus.GPRS);
                        d.setNoSections(true);      // controller without sections
                        d.signalUpdate();
                        changed = true;
                    }
                    config = true;
                    code = 1;
                    ISection s;
                    try {
                        s = d.getSectionByIndex(code);
                    } catch (SectionNotFoundException ex) {
                        // ignore order - add to unordered list!
                        s = d.addSection()
                                .setIndex(code)
                                .signalUpdate();
                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Section:" + code);
                    }
                    s.setActualized(true);
                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Section:" + code);
                    s.calcCondition();

                    // unlock section sensors, except fire, kts, ctrl, water, gas
                    changed |= s.getGuardStatus() != GuardStatus.NotGuard;
                    s.setGuardStatus(GuardStatus.NotGuard);

                    s.signalUpdate();
                    for (ISensor se : d.getSensors()) {
                        if (se.getSectionIndex() == s.getIndex() &&
                                !se.isFireSensor() && !se.isKtsSensor() &&
                                !se.isControlSensor() && !se.isGasSensor() && !se.isWaterSensor()
                                && !se.isExcluded() && !se.isStatusAlarm() && !se.isStatusFault()) {
                            se.setStatus(SensorStatus.UNLOCK);
                            se.signalUpdate();
                        }
                    }
                }

                /**
                 *  SV{VERSION} - версия ПО
                 */
                pt = Pattern.compile("^SV(.+)$");
                // SV replaces the whole firmware version, but only when the value starts with a
                // digit; SV2.1 stores 2.1.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    String ver = mt.group(1);
                    if (Character.isDigit(ver.charAt(0))) {
                        // update fw version
                        config = true;
                        changed = changed || !ver.equals(d.getFirmwareVersion());
                        d.setFirmwareVersion(ver);
                        d.signalUpdate();
                    }
                }
                /**
                 * CS{IDX}-{FW}   версия ПП
                 */
                pt = Pattern.compile("^CS(\\d+)-(.+)$");
                // CS sets the part after the comma. An empty stored version gives ,ver; 1.0,0.9
                // gives 1.0,ver; 1.0 gives 1.0,ver. SV and V replace the whole string, while
                // DEVICE_ON replaces the part before the comma.
                mt = pt.matcher(token.trim());
                if (mt.find()) {

                    String ver = mt.group(2);
                    if (Character.isDigit(ver.charAt(0))) {
                        // update fw version
                        config = true;
                        changed = changed || !ver.equals(d.getFirmwareVersion());
                        if (d.getFirmwareVersion().isEmpty()) {
                            d.setFirmwareVersion("," + ver);
                        } else if (d.getFirmwareVersion().contains(",")) {
                            String verhead = d.getFirmwareVersion().substring(0, d.getFirmwareVersion().indexOf(","));
                            d.setFirmwareVersion(verhead + "," + mt.group(2));
                        } else {
                            d.setFirmwareVersion(d.getFirmwareVersion() + "," + mt.group(2));
                        }
                    }
                }

                /**
                 * V{VERSION}
                 */
                pt = Pattern.compile("^V(.+)$");
                // The V rule also sees tokens such as VZYAT; the digit check keeps them from being
                // read as versions. V1.5 stores 1.5, while VZYAT is ignored.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    String ver = mt.group(1);
                    if (Character.isDigit(ver.charAt(0))) {
                        // update fw version
                        config = true;
                        changed = changed || !ver.equals(d.getFirmwareVersion());
                        d.setFirmwareVersion(ver);
                        d.signalUpdate();
                    }
                }

                /**
                 * U-{VALUE} - reserved power, on when value does not start with a digit
                 */
                pt = Pattern.compile("^U-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    String u = mt.group(1);
                    config = true;
                    // Example: U-12.1 turns reserved power off and U-BAT turns it on; any U- token
                    // counts as a change.
                    boolean on = !Character.isDigit(u.charAt(0));
                    changed = true;
                    d.setReservedPower(on);
                    d.signalUpdate();
                }

                /**
                 * HM{VALUE}: 1,6 - ошибка; 2,3,8,9,10 - загрузка; 5 - готово; 4,7 - сброс состояния
                 */
                int captureVersion = 0;
                pt = Pattern.compile("^HM(.+)$");
                mt = pt.matcher(token.trim());
                if (captureVersion == 1) {
                    captureVersion++;
                } else if (captureVersion == 2) {
                    d.setFirmwareVersion(token.replace(".", "").toLowerCase());
                    d.signalUpdate();
                    changed = true;
                } else if (mt.find()) {
                    String stype = mt.group(1);
                    config = true;
                    // Burn flags: error codes set burnError; loading codes set burnFlow and clear
                    // burnError; 5 sets burnReady and clears the other two; reset codes clear all
                    // three. Unknown codes only mark the text as configuration.
                    switch (stype) {
                        case "1":
                        case "6":
                            changed = changed || !d.isBurnError();
                            d.setBurnError(true);
                            d.signalUpdate();
                            break;

                        case "2":
                        case "3":
                        case "8":
                        case "9":
                        case "10":
                            changed = changed || !d.isBurnFlow();
                            d.setBurnFlow(true);
                            changed = changed || d.isBurnError();
                            d.setBurnError(false);
                            d.signalUpdate();
                            break;

                        case "5":
                            changed = changed || !d.isBurnReady();
                            d.setBurnReady(true);
                            changed = changed || d.isBurnError();
                            d.setBurnError(false);
                            changed = changed || d.isBurnFlow();
                            d.setBurnFlow(false);
                            d.signalUpdate();
                            break;

                        case "4":
                        case "7":
                            changed = changed || d.isBurnReady();
                            d.setBurnReady(false);
                            changed = changed || d.isBurnError();
                            d.setBurnError(false);
                            changed = changed || d.isBurnFlow();
                            d.setBurnFlow(false);
                            d.signalUpdate();
                            captureVersion=1;
                            break;
                    }
                }

                /**
                 * TAMPER-{NORMA | ...}
                 */
                occurrs = false;
                pt = Pattern.compile("^ТАМПЕР-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    occurrs = true;
                } else {
                    pt = Pattern.compile("^TAMPER-(.+)$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        occurrs = true;
                    }
                }
                if (occurrs) {
                    // TAMPER with the normal word clears the box-opened flag; any other value sets
                    // it.
                    if ("НОРМА".equals(mt.group(1)) || "NORMA".equals(mt.group(1))) {
                        changed = changed || d.isBoxOpened();
                        d.setBoxOpened(false);
                        d.signalUpdate();
                    } else {
                        changed = changed || !d.isBoxOpened();
                        d.setBoxOpened(true);
                        d.signalUpdate();
                    }
                }

                /**
                 *  KANAL-{GPRS | CSD | SMS | ETHERNET | WIFI}
                 */
                occurrs = false;
                pt = Pattern.compile("^КАНАЛ-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    occurrs = true;
                } else {
                    pt = Pattern.compile("^KANAL-(.+)$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        occurrs = true;
                    }
                }
                if (occurrs) {
                    if (null != mt.group(1)) {
                        // Link status follows the exact channel word; unlisted words leave it
                        // unchanged.
                        switch (mt.group(1)) {
                            case "ETHERNET":
                                changed = changed || d.getLinkStatus() != LinkStatus.Ethernet;
                                d.setLinkStatus(LinkStatus.Ethernet);
                                d.signalUpdate();
                                break;
                            case "WIFI":
                                changed = changed || d.getLinkStatus() != LinkStatus.WIFI;
                                d.setLinkStatus(LinkStatus.WIFI);
                                d.signalUpdate();
                                break;
                            case "GPRS":
                                changed = changed || d.getLinkStatus() != LinkStatus.GPRS;
                                d.setLinkStatus(LinkStatus.GPRS);
                                d.signalUpdate();
                                break;
                            case "CSD":
                                changed = changed || d.getLinkStatus() != LinkStatus.CSD;
                                d.setLinkStatus(LinkStatus.CSD);
                                d.signalUpdate();
                                break;
                            case "SMS":
                                changed = changed || d.getLinkStatus() != LinkStatus.SMS;
                                d.setLinkStatus(LinkStatus.SMS);
                                d.signalUpdate();
                                break;
                            case "РАДИОКАНАЛ":
                                changed = changed || d.getLinkStatus() != LinkStatus.Radiochannel;
                                d.setLinkStatus(LinkStatus.Radiochannel);
                                d.signalUpdate();
                                break;
                        }
                    }
                }

                /**
                 * Сигнал уровень gsm
                 */
                boolean boccurrs = false;
                // Signal tokens raise a GSM_SIGNAL_LEVEL envelope with the reported value. They
                // also store the first digit after a dash times 20 in the configurator; SIGNAL-3
                // stores 60, and the equals form stores 0.
                pt = Pattern.compile("^СИГНАЛ-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    boccurrs = true;
                } else {
                    pt = Pattern.compile("^SIGNAL-(.+)$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        boccurrs = true;
                    } else {
                        pt = Pattern.compile("^СИГНАЛА=(.+)$");
                        mt = pt.matcher(token.trim());
                        if (mt.find()) {
                            boccurrs = true;
                        }
                    }
                }

                if (boccurrs) {
                    int lev = Integer.parseInt(mt.group(1));
                    try {
                        IEnvelope env = new Envelope()
                                .setGenerated(true)
                                .setEvent(Event.GSM_SIGNAL_LEVEL)
                                .setEventType(Event.GSM_SIGNAL_LEVEL.getType())
                                .setPort((Integer) d.getChannel(channelType).getParameter("port"))
                                .setDevice(d.getNumber())
                                .setValue(lev + " балл(а/ов)");
                        dumpEnvelope(dev, env);
                        ((IEnvelopeHandler) context.get("session.envelopeHandler")).handle(env);
                    } catch (ChannelNotFoundException ex) {
                        Log.log(logName, getContext(dev)).warn(ex, ex);
                    } catch (ParameterNotFoundException ex) {
                        Log.log(logName, getContext(dev)).warn(ex, ex);
                    }

                    try {
                        int parseInt = 0;
                        if (token.trim().contains("СИГНАЛ-"))
                            parseInt = Integer.parseInt(token.trim().split("СИГНАЛ-")[1].substring(0, 1));
                        else if (token.trim().contains("SIGNAL-"))
                            parseInt = Integer.parseInt(token.trim().split("SIGNAL-")[1].substring(0, 1));
                        BoxForConfiguratorSingleton.getInstance()
                                .getGsmSignal().put(d.getId(), parseInt * 20);
                    } catch (Exception ignored) {
                    }
                }

                /**
                 * Батарейка
                 */
                boolean isBattery = false;
                // Battery tokens read BATAREYA-{akb}.{value}[.{ext}]. BATAREYA-4.12.5 stores power
                // value 12 and ext 5, then akb code 4 sets both reserved power and battery
                // connected. Code 2 sets only reserved power, and codes 1, 3 and 5 clear reserved
                // power and set the battery flag as listed. A token without a value part is
                // ignored.
                pt = Pattern.compile("^БАТАРЕЯ-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    isBattery = true;
                } else {
                    pt = Pattern.compile("^BATAREYA-(.+)$");
                    mt = pt.matcher(token.trim());
                    if (mt.find()) {
                        isBattery = true;
                    }
                }
                if (isBattery) {
                    try {
                        String secondPart;
                        if (token.trim().contains("BATAREYA-"))
                            secondPart = token.trim().split("BATAREYA-")[1];
                        else
                            secondPart = token.trim().split("БАТАРЕЯ-")[1];
                        String[] parts = secondPart.split("\\.");
                        BoxForConfiguratorSingleton.getInstance()
                                .getPowerValue().put(d.getId(), parts[1]);
                        if (parts.length > 2)
                            BoxForConfiguratorSingleton.getInstance()
                                    .getPowerExt().put(d.getId(), parts[2]);
                        String akb = parts[0];
                        switch (akb) {
                            case "1":
                                d.setReservedPower(false);
                                d.setAKBConnected(true);
                                break;
                            case "2":
                                d.setReservedPower(true);
                                break;
                            case "3":
                                d.setReservedPower(false);
                                d.setAKBConnected(false);
                                break;
                            case "4":
                                d.setReservedPower(true);
                                d.setAKBConnected(true);
                                break;
                            case "5":
                                d.setReservedPower(false);
                                d.setAKBConnected(false);
                                break;
                        }
                        d.signalUpdate();
                    } catch (Exception ignored) {   }
                }

                /**
                 * Информация о логах
                 */
                pt = Pattern.compile("^PL-(.+)$");
                // PL carries log transfer. PL-START.25 announces 25 entries and clears an earlier
                // end flag, PL-END sets that flag, and any other value is a single entry formatted
                // by parseRawLog.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    try {
                        if (mt.group(1).startsWith("START")) {
                            if (BoxForConfiguratorSingleton.getInstance().isEndStatus(d.getId())) {
                                BoxForConfiguratorSingleton.getInstance().removeEndStatus(d.getId());
                            }
                            BoxForConfiguratorSingleton.getInstance()
                                    .setCountLogs(d.getId(), Integer.parseInt(token.trim().split("START.")[1]));
                        } else if (mt.group(1).startsWith("END"))
                            BoxForConfiguratorSingleton.getInstance().setEndStatus(d.getId());
                        else {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(parseRawLog(mt.group(1)));
                            BoxForConfiguratorSingleton.getInstance().setLogs(d.getId(), list);
                        }
                    } catch (Exception ignored) {
                    }
                }

                /**
                 * Информация о событиях
                 */
                pt = Pattern.compile("^MH-(.+)$");
                // MH carries events the same way, except that entries are hex records decoded by
                // extractDataEventsFromPK4Array.
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    try {
                        if (mt.group(1).startsWith("START")) {
                            if (BoxForConfiguratorSingleton.getInstance().isEndStatus(d.getId())) {
                                BoxForConfiguratorSingleton.getInstance().removeEndStatus(d.getId());
                            }
                            BoxForConfiguratorSingleton.getInstance()
                                    .setCountEvents(d.getId(), Integer.parseInt(token.trim().split("START.")[1]));
                        } else if (mt.group(1).startsWith("END"))
                            BoxForConfiguratorSingleton.getInstance().setEndStatus(d.getId());
                        else
                            BoxForConfiguratorSingleton.getInstance()
                                    .setEvents(d.getId(), extractDataEventsFromPK4Array(mt.group(1), logName, dev));
                    } catch (Exception ignored) {
                    }
                }
                pt = Pattern.compile("^MM-(.+)$");
                mt = pt.matcher(token.trim());
                if (mt.find() && !mt.group(1).isEmpty()) {
                    // The MM value is a LightStatus ordinal.
                    LightStatus status = LightStatus.values()[Integer.parseInt(mt.group(1))];
                    config = true;
                    changed = changed || d.getLightStatus() != status;
                    d.setLightStatus(status);
                    d.signalUpdate();
                }
                // AC turns safe arming on; nothing in this method turns it off.
                pt = Pattern.compile("^AC$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    config = true;
                    changed = changed || !d.isSafeArm();
                    d.setSafeArm(true);
                }
                /**
                 * [EC- а не EC] - device config complete
                 */
                boolean ECKey = false;
                // Closing tokens: EZ- ends the pass only when at least one section was actualized,
                // while EC- ends it unconditionally. Both act only while configuring.
                pt = Pattern.compile("^EZ-(.+)$");
                mt = pt.matcher(token.trim());
                // complete only if some sections were actualized
                if (mt.find() && d.isConfiguring()) {
                    for (ISection s : d.getSections()) {
                        if (s.isActualized()) {
                            ECKey = true;
                            break;
                        }
                    }
                }
                pt = Pattern.compile("^EC-$");
                mt = pt.matcher(token.trim());
                if (mt.find()) {
                    ECKey = true;
                }

                if (ECKey && d.isConfiguring()) {
                    Set<Object> toDelete = new HashSet<>();
                    for (ISection s : d.getSections()) {
                        if (!s.isActualized()) {
                            toDelete.add(s);      // remove section if configuration complete
                        }
                    }

                    // Unactualized sections are removed unless none were actualized at all, which
                    // keeps a pass without section tokens from deleting every section.
                    if (toDelete.size() != d.getSections().size())
                        for (Object s : toDelete) {
                            d.removeSection(((ISection) s).getIndex());          // remove section if configuration complete
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("NOT Actualized Device id:" + d.getNumber() + ", REMOVE Section:" + ((ISection) s).getIndex());
                        }

                    toDelete.clear();
                    boolean pure = false;
                    boolean extr = false;

                    // Sensors are split into extender-bound and direct ones, and unactualized
                    // sensors are removed only from a group that has at least one actualized
                    // sensor. Example: sensor 1 is actualized and direct, sensor 2 is not
                    // actualized and direct, sensor 5 is not actualized and on an extender; only
                    // sensor 2 is removed.
                    for (ISensor s : d.getSensors()) {
                        if (!s.isActualized()) {
                            toDelete.add(s); // remove tail if configuration complete
                            continue;
                        }
                        if (s.getExtenderIndex() > 0)
                            extr = true;
                        else
                            pure = true;
                    }
                    if (extr || pure)
                        for (Object s : toDelete) {
                            if (((ISensor) s).getExtenderIndex() > 0 && extr || ((ISensor) s).getExtenderIndex() <= 0 && pure) {
                                d.removeSensor(((ISensor) s).getIndex());
                                Log.log(logName, getContext(dev)).debug("NOT Actualized Device id:" + d.getNumber() + ", REMOVE Sensor:" + ((ISensor) s).getIndex());
                                changed = true;
                            }
                        }

                    d.setConfiguring(false);
                }
            }
        }

        // The descriptor signals an update once, and only if something changed.
        if (changed) {
            d.signalUpdate();
        }//save only in case of change

        return config;
    }

    private boolean isPhisicallyArmed(IDevice d) {
        if (d.getGuardStatus() == GuardStatus.Guard || d.getGuardStatus() == GuardStatus.Partial) {
            try {
                for (ISection s : d.getSections()) {
                    if ((s.getGuardStatus() == GuardStatus.Guard || s.getGuardStatus() == GuardStatus.Partial) && !s.isControl() && !s.isFire() && !s.isKts() && !s.isGas() && !s.isWater()) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }

    @Override
    public String getTypeDescription(String deviceType) {
        // Known types use their own description. Other non-empty values starting with j or s get a
        // fixed name followed by the rest in parentheses, e.g. j12 ends with (12). Any other value
        // is returned as is, and an empty value gives an empty string.
        PK4DeviceType type = PK4DeviceType.getValue(deviceType);
        if (type != null) {
            return type.getDescription();
        } else if (!deviceType.isEmpty()) {
            switch (deviceType.toLowerCase().charAt(0)) {
                case 'j':
                    return "Юпитер (" + deviceType.substring(1) + ")";
                case 's':
                    return "Сатурн (" + deviceType.substring(1) + ")";
                default:
                    return deviceType;
            }
        }
        return "";
    }

    @Override
    public String getAvailableVersion(String deviceType) {
        PK4DeviceType type = PK4DeviceType.getValue(deviceType);
        if (type != null) {
            return type.getVersion();
        } else {
            return "";
        }
    }

    // check information about latest firmware version for a devices
    @Override
    public void checkAvailableVersions(String url) {

        // Each device type is fetched in its own thread, so one slow request does not hold up the
        // others. The method returns at once, and versions change whenever the threads finish.
        for (PK4DeviceType type : PK4DeviceType.values()) {
            final PK4DeviceType deviceType = type;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    checkAvailableVersion(deviceType, url);
                }
            });
            t.setName("checkAvailableVersions");
            t.start();
        }
    }

    private void checkAvailableVersion(PK4DeviceType type, String baseUrl) {
        if (type != null) {
            // The file is read from the base URL + lower-case category + "-" + code +
            // "/update.txt". The version is the text after the last underscore that is followed by
            // a non-word character, up to that character; firmware_105.bin gives 105. It is stored
            // only when it differs. Request and security-setup errors leave the stored version
            // unchanged.
            String url = baseUrl + type.getCategory().name().toLowerCase() + "-" + type.getCode() + "/update.txt";

            try {
                String str = HttpHelper.httpRequest(url, null, "utf-8");
                Pattern pattern = Pattern.compile(".*_(.*?)[\\W].*");
                Matcher matcher = pattern.matcher(str);
                if (matcher.find()) {
                    String version = matcher.group(1);
                    if (!version.equals(type.getVersion())) {
                        type.setVersion(version);
                        Log.log("server", name).debug("Версия для обновления " + type.getDescription() + ": " + version);
                    }
                }
            } catch (IOException | KeyManagementException | NoSuchAlgorithmException ex) {
            }
        }
    }

    @Override
    public Object getIdent(IChannel c) {
        // Identifier text for a channel: packed id6 and sn6 in hex, joined by a colon. Any missing
        // or non-numeric parameter returns null.
        try {
            return Toolbox.toHex(Toolbox.packId6(Long.parseLong(c.getParameter("id6") + ""))) + ":" + Toolbox.toHex(Toolbox.packId6(Long.parseLong(c.getParameter("sn6") + "")));
        } catch (Exception ex) {
            return null;
        }
    }

    private static String parseRawLog(String log) {
        try {
            // Entries look like time::a::b, with time in hexadecimal seconds and quotes removed.
            // The result is that time in the server's default zone as HH:mm:ss dd.MM.yyyy,
            // followed by a and b. Example: "A"::X::Y is 10 seconds after the epoch, followed by X
            // Y. Malformed input comes back unchanged.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
            Date d = new Date(Long.parseLong(log.split("::")[0].replace("\"", ""), 16) * 1000L);
            String date = dateFormat.format(d);
            return date + " " + log.split("::")[1] + " " + log.split("::")[2];
        } catch (Exception e) {
            return log;
        }
    }

    @Override
    public Map<Long, Integer> getResetCounter() {
        // Returns the live map, not a copy.
        return resetCounter;
    }

    public void isZS(IDevice d, String token, boolean changed, String logName, PK4Device dev) throws Exception {
        // ZS{n}-{count}.{list}: with a positive count, each non-zero item in the list is
        // actualized as a sensor and created in section 1 if missing. The index n is not used.
        Pattern pt = Pattern.compile("^ZS(\\d+)-(\\d+)\\.(.+)$");
        Matcher mt = pt.matcher(token.trim());
        if (mt.find()) {
            int count = Integer.parseInt(mt.group(2));
            String[] zones = mt.group(3).split(",");
            if (count > 0) {
                for (String z : zones) {
                    if (!z.isEmpty()) {
                        int sCode = Integer.parseInt(z);
                        if (sCode != 0) {
                            ISensor s = null;
                            try {
                                s = d.getSensorByIndex(sCode);
                            } catch (SensorNotFoundException ex) {
                                // ignore order - add to unordered list!
                                s = d.addSensor()
                                        .setIndex(sCode)
                                        .setSectionIndex(1)     // always with 1st zone
                                        .signalUpdate();
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + d.getId() + ", Sensor:" + sCode);
                            }
                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + d.getId() + ", Tail:" + sCode);
                        }
                    }
                }
            }
        }
    }

    private static Map<Long, JsonObject> extractDataEventsFromPK4Array(String data, String logName, PK4Device dev) {
        // Data has the form prefix.HEX, and only the second dot-separated part is read. The hex
        // part is cut into 15-byte records keyed by their id, so 30 bytes give two records. A
        // trailing partial record makes arraycopy throw; this is logged and the records already
        // decoded are kept.
        Map<Long, JsonObject> result = new ConcurrentHashMap<>();
        String[] split = data.split("\\.");
        byte[] body = DatatypeConverter.parseHexBinary(split[1]);
        try {
            for (int i = 0; i < body.length; i += 15) {
                byte[] tmp = new byte[15];
                System.arraycopy(body, i, tmp, 0, 15);
                com.google.gson.JsonObject message = extractDataEventsFromPK4Array(new kros.common.toolbox.ByteBuffer().append(tmp));
                result.put(message.get("id").getAsLong(), message);
            }
        } catch (Exception e) {
            Log.log(logName, getContext(dev)).error(e, e);
        }
        return result;
    }

    /**
     * Reads one record in order: a 4-byte time in seconds (formatted in GMT as date and time), a
     * 4-byte id, a 2-byte event, then one byte each for part, zone, user, extender and state, 15
     * bytes in total. State bit 0x20 reports the extender number as rnet with ext 0; otherwise it
     * is reported as ext with rnet 0.
     */
    private static com.google.gson.JsonObject extractDataEventsFromPK4Array(kros.common.toolbox.ByteBuffer message) throws kros.common.exceptions.OutOfBufferException {
        com.google.gson.JsonObject result = new com.google.gson.JsonObject();
        Date d = new Date(message.getDWord() * 1000L);
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        formatDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));

        result.addProperty("date", formatDate.format(d));
        result.addProperty("time", formatTime.format(d));
        result.addProperty("id", message.getDWord() + "");
        result.addProperty("event", message.getWord() + "");
        result.addProperty("part", message.getByte() + "");
        result.addProperty("zona", message.getByte() + "");
        result.addProperty("user", message.getByte() + "");
        int extender = message.getByte();
        int state = message.getByte();
        if ((state & 0x20) == 0x20) {
            result.addProperty("rnet", extender + "");
            result.addProperty("ext", "0");
        } else {
            result.addProperty("rnet", "0");
            result.addProperty("ext", extender + "");
        }
        result.addProperty("state", state + "");
        return result;
    }
}
