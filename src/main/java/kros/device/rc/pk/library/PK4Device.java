/*
 * Keeps the session state of one PK4 device: its identity, connection state, recent labels and
 * markers, at most one pending command with its retry count, recently seen message ids and the
 * current key. sendCommand compiles a command for this device and writes the bytes through the
 * IPK4AbstractSender. A reply is matched with isCommandSent and closed with doneCommand, while
 * checkCommandTimedOut resends the command until a retry limit. Labels are made in two steps,
 * emitTemporaryLabel then redeemTemporaryLabel, and only redeemed labels are remembered. Command
 * fields are guarded by commandSync and label fields by the labels set.
 */
package kros.device.rc.pk.library;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import kros.common.enums.Protocol;
import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.rc.pk.library.commands.IPK4Command;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;

public class PK4Device implements Serializable {

    public static enum State {

        INITIAL, OFFLINE, CONNECTING, ONLINE
    }

    /**
     * Cap on the message ids remembered by isProcessed; the oldest ids are evicted first.
     */
    private static int MAX_ID_HOLDER_SIZE = 100;
    private final String id;
    private String hw;
    private int version;
    private int flags;
    /**
     * Epoch zero is the value before any packet is seen; setOnline and updateLastPacketTs replace
     * it with the current time.
     */
    private Date lastPacketTs = new Date(0);
    private byte[] lastPacket;
    private Date commandTs = new Date(0);
    private Date temporaryKeyTs = new Date(0);
    private final PK4LabelSet labels = new PK4LabelSet();
    private final PK4MarkerSet markers = new PK4MarkerSet(10);
    private State state = State.INITIAL;
    private String host;
    private int port;
    private int wrongLabelCounter = 0;
    private Long temporaryLabel = null;
    private long currentLabel;
    private int protocolType;
    private Protocol protocol = Protocol.Unknown;
    /**
     * Starts at a random value from 0 to 254, because 255 * Math.random() is below 255 and the
     * cast truncates.
     */
    private final AtomicInteger subpacketMarker = new AtomicInteger((int) (255 * Math.random()));
    private IPK4AbstractSender sender = null;
    private IPK4Command command = null;
    private int commandMarker = 0;
    private int commandCounter = 0;
    /**
     * Lock for command, commandMarker, commandCounter and the commandTs writes made by the command
     * methods.
     */
    private final Object commandSync = new Object();
    private String deviceNumber = null;
    private final PK4Protocol.IDeviceManager keyManager;
    /**
     * True at start, and set back to true on each transition into ONLINE.
     */
    private boolean keyFailNotified = true;
    private boolean valid = true;
    private GostKey256 key = GostKey256.DEFAULT;
    private final Queue<Long> idHolder = new ConcurrentLinkedQueue<>();

    public PK4Device(PK4Protocol.IDeviceManager keyManager,
            String id, String hw, String host, int port, Protocol prot) {
        this.keyManager = keyManager;
        this.id = id;
        this.hw = hw;
        this.host = host;
        this.port = port;
        this.commandTs = new Date(0);
        this.lastPacketTs = new Date(0);
        this.protocol = prot;
    }
 
    public void dropProcessed() {
        idHolder.clear();
    }
    
    /**
     * Negative ids are never recorded and always count as new. Otherwise the first sighting
     * records the id and returns false, and a repeat returns true. Only the last 100 ids are kept,
     * so an id pushed out by 100 newer ones counts as new again.
     */
    public boolean isProcessed(PK4DeviceMessage m) {
        if (m.getId() < 0) {
            return false;
        }
        if (idHolder.contains(m.getId())) {
            return true;
        }
        idHolder.add(m.getId());
        while (idHolder.size() > MAX_ID_HOLDER_SIZE) {
            idHolder.poll();
        }
        return false;
    }
    
    public Date getCommandTs() {
        return commandTs;
    }

    public void setCommandTs(Date commandTs) {
        this.commandTs = commandTs;
    }

    public boolean containsMarker(int marker) {
        synchronized (markers) {
            return markers.contains(marker);
        }
    }

    public void addMarker(int marker) {
        synchronized (markers) {
            markers.add(marker);
        }
    }

    public boolean containsLabel(long label) {
        synchronized (labels) {
            return labels.contains(label);
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getWrongLabelCounter() {
        return wrongLabelCounter;
    }

    public int incrementWrongLabelCounter() {
        wrongLabelCounter++;
        return wrongLabelCounter;
    }

    public void resetWrongLabelCounter() {
        wrongLabelCounter = 0;
    }

    public Long getTemporaryLabel() {
        return temporaryLabel;
    }

    public long getCurrentLabel() {
        return currentLabel;
    }

    /**
     * Needs a pending temporary label. With none, unboxing null in labels.add throws
     * NullPointerException, because the assert only runs when assertions are enabled. The redeemed
     * label joins the last-five set and becomes currentLabel.
     */
    public void redeemTemporaryLabel() {
        synchronized (labels) {
            assert (null != temporaryLabel);
            labels.add(temporaryLabel);
            currentLabel = temporaryLabel;
            temporaryLabel = null;
        }
    }

    /**
     * Two calls within the same second return the same value, since labels are whole seconds.
     */
    public long emitNewLabel() {
        emitTemporaryLabel();
        redeemTemporaryLabel();
        return getCurrentLabel();
    }

    public long emitTemporaryLabel() {
        synchronized (labels) {
        	// The label is the current time in whole seconds; for example, 1,500,999 ms gives
        	// 1,500.
        	temporaryLabel = (new Date().getTime()) / 1000;
            return temporaryLabel;
        }
    }

    public void setTemporaryLabel(Long temporaryLabel) {
        this.temporaryLabel = temporaryLabel;
    }

    /**
     * Returns 0 for a null or non-decimal id instead of throwing, so 0 cannot be told apart from a
     * real id of 0.
     */
    public long getIdLong() {
        try {
            return Long.parseLong(id, 10);
        } catch (Exception e) {
            return 0L;
        }
        
    }

    public long getHwLong() {
        try {
            return Long.parseLong(hw, 10);
        } catch (Exception e) {
            return 0L;
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the previous state, so callers can tell whether the call changed it.
     */
    public State setState(State state) {
        State old = this.state;
        this.state = state;
        return old;
    }

    /**
     * The reset runs only on a real transition into ONLINE. It clears the counters, timestamps and
     * last packet, and drops any pending command without calling that command's callback. Calling
     * it again while already online changes nothing.
     */
    public State setOnline() {
        State s = setState(State.ONLINE);
        if (s != State.ONLINE) {
            resetWrongLabelCounter();
            lastPacketTs = new Date();
            lastPacket = null;
            commandTs = new Date(0);
            commandCounter = 0;
            command = null;
            keyFailNotified = true;
        }
        return s;
    }

    public State setOffline() {
        return setState(State.OFFLINE);
    }

    public State setConnecting() {
        return setState(State.CONNECTING);
    }

    public State getState() {
        return this.state;
    }

    public boolean isOnline() {
        return (State.ONLINE == state);
    }

    public boolean isConnecting() {
        return (State.CONNECTING == state);
    }

    public int getProtocolType() {
        return protocolType;
    }

    /**
     * A type rejected by PK4Protocol.isInputProtocolAllowed is ignored, and the previous value
     * stays.
     */
    public void setProtocolType(int protocolType, Map<String, Object> context) {
        if (PK4Protocol.isInputProtocolAllowed(protocolType, context)) {
            this.protocolType = protocolType;
        }
    }

    /**
     * For protocol type 32, the AND with ~0 (all bits set) leaves the counter unchanged, so the
     * full int is used. Otherwise the value is reduced modulo 255 into 0..254; for example, a
     * counter of 255 gives 0 and 256 gives 1.
     */
    public int emitSubpacketMarker() {
        if (getProtocolType() == 32) {
            return subpacketMarker.incrementAndGet() & ~0;
        } else {
            return subpacketMarker.incrementAndGet() % ((1 << 8) - 1);
        }
    }

    public String getId() {
        return id;
    }

    public IPK4AbstractSender getSender() {
        return sender;
    }

    public void setSender(IPK4AbstractSender sender) {
        this.sender = sender;
    }

    /**
     * Sends only while ONLINE and returns false in any other state without calling the sender;
     * forceSend also allows CONNECTING.
     */
    public boolean send(byte[] data) {
        if (isOnline()) {
            return sender.send(data);
        }
        return false;
    }

    public boolean forceSend(byte[] data) {
        if (isConnecting() || isOnline()) {
            return sender.send(data);
        }
        return false;
    }

    public Date getLastPacketTs() {
        return lastPacketTs;
    }

    public void updateLastPacketTs() {
        lastPacketTs = new Date();
    }

    public byte[] getLastPacket() {
        return lastPacket;
    }

    public void setLastPacket(byte[] lastPacket) {
        this.lastPacket = lastPacket;
    }

    /**
     * Only one command may be pending, so this returns false while another is outstanding. The new
     * command's retry counter starts from zero.
     */
    public boolean sendCommand(IPK4Command command) throws PK4Exception {
        if (null == command) {
            throw new PK4Exception("sendCommand(): IPK4Command can not be null");
        }

        synchronized (commandSync) {
            if (null != this.command) {
                return false;
            }
            this.commandCounter = 0;
            return sendCommandInternal(command);
        }
    }

    /**
     * Compiles the command on every call, so a resend sends a freshly compiled packet. The
     * command, its marker and commandTs are stored only after the sender accepts the bytes.
     * Callers hold commandSync.
     */
    private boolean sendCommandInternal(IPK4Command command) throws PK4Exception {
        PK4OutPacket packet = command.compile(this);
        if (sender.send(packet.getData())) {
            this.commandTs = new Date();
            this.command = command;
            this.commandMarker = packet.getDescriptor().getCommandMarker();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns quietly when no command is pending, so a late or repeated reply has no effect. The
     * pending state is cleared under the lock, and the callback runs after the lock is released.
     */
    public void doneCommand(boolean delivered, PK4MessageSubpacket result, Map<String, Object> context) {
        IPK4Command cmd;
        synchronized (commandSync) {
            if (null == this.command) {
                return;
            }
            cmd = this.command;
            this.command = null;
            this.commandTs = new Date();
            this.commandCounter = 0;
            this.commandMarker = 0;
        }
        if (null != cmd.getCallback()) {
            cmd.getCallback().onDelivered(this, delivered, cmd, result, context);
        }
    }

    /**
     * A reply matches only while a command is pending and its marker equals the one taken from the
     * sent packet's descriptor.
     */
    public boolean isCommandSent(int marker) {
        synchronized (commandSync) {
            if (null == this.command) {
                return false;
            }
            return this.commandMarker == marker;
        }
    }

    /**
     * Returns true when the caller should give up and false otherwise; the pending command is not
     * cleared here. Each check past the timeout increments the counter and resends. Example with
     * limit 3: the first two timeouts resend and, on success, restart commandTs, and the third
     * returns true. A failed resend or a compile exception also returns true.
     */
    public boolean checkCommandTimedOut(Date ts, long timeout, long limit) {
        synchronized (commandSync) {
            if (null == this.command) {
                return false;
            }
            long diff = PK4Utils.secondsBetween(ts, this.commandTs);
            if (timeout < diff) {
                commandCounter++;
                if (commandCounter >= limit) {
                    return true;
                }

                try {
                    return !sendCommandInternal(this.command);
                } catch (PK4Exception ex) {
                    Logger.getLogger(PK4Device.class.getName()).log(Level.SEVERE, null, ex);
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * hw changes only while it still equals id; once the two differ, later calls leave it as it
     * is.
     */
    public void updateHw(String hw) {
        if (id.equals(this.hw)) {
            this.hw = hw;
        }
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public Date getTemporaryKeyTs() {
        return temporaryKeyTs;
    }

    public void setTemporaryKeyTs(Date temporaryKeyTs) {
        this.temporaryKeyTs = temporaryKeyTs;
    }

    public GostKey256 getKey() {
        return key;
    }

    public void setKey(GostKey256 key) {
        this.key = key;
    }

    public boolean isKeyFailNotified() {
        return keyFailNotified;
    }

    public void setKeyFailNotified(boolean keyFailNotified) {
        this.keyFailNotified = keyFailNotified;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * One-way: no method sets valid back to true.
     */
    public void invalidate() {
        valid = false;
    }

    /**
     * Resets the session to INITIAL with empty labels and markers and a new random subpacket
     * counter. It keeps id, hw, host, port, key, sender, any pending command and the seen-id
     * queue. lastPacketTs becomes the current time.
     */
    public void clearData() {
        labels.clear();
        markers.clear();
        temporaryLabel = null;
        currentLabel = 0;
        subpacketMarker.set((int) (255 * Math.random()));
        state = State.INITIAL;
        protocolType = 0;
        lastPacket = null;
        updateLastPacketTs();
    }

    @Override
    public String toString() {
        return "PK4Device{" + "id=" + id + ", hw=" + hw + ", version=" + version + ", flags=" + flags + ", lastPacketTs=" + lastPacketTs + ", lastPacket=" + lastPacket + ", commandTs=" + commandTs + ", temporaryKeyTs=" + temporaryKeyTs + ", labels=" + labels + ", markers=" + markers + ", state=" + state + ", host=" + host + ", port=" + port + ", wrongLabelCounter=" + wrongLabelCounter + ", temporaryLabel=" + temporaryLabel + ", currentLabel=" + currentLabel + ", protocolType=" + protocolType + ", subpacketMarker=" + subpacketMarker + ", sender=" + sender + ", command=" + command + ", commandMarker=" + commandMarker + ", commandCounter=" + commandCounter + ", commandSync=" + commandSync + ", deviceNumber=" + deviceNumber + ", keyManager=" + keyManager + ", keyFailNotified=" + keyFailNotified + ", valid=" + valid + '}';
    }

	public Protocol getProtocol() {
		return protocol;
	}
}
