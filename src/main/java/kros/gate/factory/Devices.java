/*
 * Resolves, looks up and registers devices for the gate, using the in-memory maps of DBCore and
 * the comma-separated "devices:device.<id>" entries in Settings. get turns a number, a plain
 * string or an "id:sn" string into a device. The "id:sn" form goes through find and, when nothing
 * matches, through create. create registers a device with the given channel and queues its first
 * commands. Callers such as get and find then add a CID channel that carries the oid. The command
 * maps and the maximum oid are static, so every instance shares them, while list and delete work
 * directly on the devices table.
 */
package kros.gate.factory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.exceptions.DeviceNotFoundException;
import kros.common.exceptions.LicenseErrorException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IDeviceHandler;
import kros.common.interfaces.IParameter;
import kros.common.primitives.Parameter;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.server.toolbox.KeyPair;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.CommandDescriptor;
import kros.core.root.Root;
import kros.gate.primitives.Device;

/**
 * Служба обработки идентификаторов устройств
 */
public class Devices
        implements IDeviceHandler {

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static Devices instance = null;

    private static long maxOid = 0;
    /**
     * Both maps are static and keyed by Long, so every caller sees the same queues.
     */
    private static Map<Long, Queue<CommandDescriptor>> commandsQueue = new ConcurrentHashMap<>();
    private static Map<Long, SortedMap<Date, CommandDescriptor>> commandsBean = new ConcurrentHashMap<>();

    private final Object lock = new Object();

    public static Devices getInstance() {
        if (instance == null) {
            instance = new Devices();
        }
        return instance;
    }

    @Override
    public IDevice get(Object id)
            throws DeviceNotFoundException, Exception {

        IDevice dev = null;

        // Numeric ids are looked up directly in DBCore.getDevices by their long value.
        if (id instanceof Number) {
            dev = DBCore.getDevices().get(((Number) id).longValue());
        } else if (id instanceof String) {
            if (id.toString().contains(":")) {
                String key = "devices:device." + ((String) id).split("\\:")[0];
                // The setting holds oid, hex key cipher and description, separated by commas; an
                // empty first field means the device is not configured.
                String x[] = Settings.getInstance().get(key, "").split(",");
                if (x[0].isEmpty()) {
                    throw new DeviceNotFoundException("id=" + id);
                }
                long oid = Long.parseLong(x[0]);
                // Both halves of "id:sn" are parsed as hex through ByteBuffer with reverse(true)
                // into 6-word longs, then searched as a PK4 id6/sn6 pair.
                long id6 = new ByteBuffer(((String) id).split("\\:")[0]).reverse(true).get6Word();
                long sn6 = new ByteBuffer(((String) id).split("\\:")[1]).reverse(true).get6Word();
                Set<IDevice> devs = find(ChannelType.PK4, new Parameter("id6", id6), new Parameter("sn6", sn6));
                if (!devs.isEmpty()) {
                    dev = devs.iterator().next();
                    IChannel c = dev.getChannel(ChannelType.CID);
                    // Keeps the CID channel's oid equal to the configured one, and signals an
                    // update only when they differ.
                    if ((long) c.getParameter("oid") != oid) {
                        c.setParameter("oid", oid).signalUpdate();
                    }
                } else {
                    // A new device takes its key cipher from the second field and its description
                    // from the third, so the setting must have at least three fields here.
                    dev = create(ChannelType.PK4,
                            new Parameter("id6", id6),
                            new Parameter("sn6", sn6),
                            new Parameter("keyCipher", new ByteBuffer(x[1]).getBuffer()));
                    dev.addChannel().setType(ChannelType.CID).signalUpdate().setParameter("oid", oid);
                    dev.setDescription(x[2]);
                }
            } else {
                // Strings without a colon are treated as device numbers.
                dev = DBCore.getDeviceNumbers().get((String) id);
            }
        }
        if (dev != null) {
            return dev;
        }
        // Reached for null, for unsupported id types and for lookups that found nothing.
        throw new DeviceNotFoundException("id=" + id);
    }

    @Override
    public Set<IDevice> find(ChannelType type, IParameter... parameters)
            throws Exception {

        Set<IDevice> set = new HashSet<>();

        // The PK4 path expects parameters in fixed order: id6, sn6, then optional port and
        // protocol.
        if (type == ChannelType.PK4) {
            IParameter id6 = parameters[0];
            IParameter sn6 = parameters[1];
            IParameter port = (parameters.length > 2 ? parameters[2] : null);
            IParameter protocol = (parameters.length > 3 ? parameters[3] : null);
            // A nonzero sn6 allows an exact lookup on the id6/sn6 key pair.
            if (id6 != null && sn6 != null && ((long) sn6.get()) != 0) {
                KeyPair keys = new KeyPair(((long) id6.get()), ((long) sn6.get()));
                IDevice dev = DBCore.getDevicePairs().get(keys);
                if (dev != null) {
                    set.add(dev);
                }
            } else if (id6 != null && ((long) sn6.get()) == 0) {
                // With sn6 zero, the pair (id6, id6) is tried first, because devices created from
                // settings below are stored under sn6 equal to id6.
                KeyPair tempKeys = new KeyPair(((long) id6.get()), ((long) id6.get()));
                IDevice dev = (IDevice) DBCore.getDevicePairs().get(tempKeys);
                if (dev != null) {
                    set.add(dev);
                } else {
                    // The scan and the possible create run under the instance lock, so concurrent
                    // zero-sn6 lookups on this instance do not both register the same device.
                    synchronized (lock) {
                        try {
                            for (KeyPair kp : DBCore.getDevicePairs().keySet()) {
                                // The condition accepts any key with the same id6 and a nonzero
                                // sn6. For id6=5, key (5,0) is skipped while (5,7) and (5,5)
                                // match. The first match in iteration order wins.
                                if (kp.getId6() == ((long) id6.get()) && ((kp.getSn6() != 0 && kp.getSn6() != ((long) id6.get())) || kp.getSn6() == ((long) id6.get()))) {
                                    set.add(DBCore.getDevicePairs().get(kp));
                                    break;
                                }
                            }
                            // If create throws LicenseErrorException, the catch below drops it, so
                            // find returns an empty set when the tariff limit is reached.
                            if (set.isEmpty()) {
                                // The settings key is rebuilt by writing id6 back through
                                // ByteBuffer as formatted hex.
                                String key = "devices:device." + new ByteBuffer().reverse(true).put6Word(((long) id6.get())).toHexFormated();
                                if (Settings.getInstance().exists(key)) {
                                    String x[] = Settings.getInstance().get(key, "").split(",");
                                    dev = create(type,
                                            new Parameter("id6", ((long) id6.get())),
                                            new Parameter("sn6", ((long) id6.get())),
                                            new Parameter("keyCipher", new ByteBuffer(x[1]).getBuffer()),
                                            port,
                                            protocol);
                                    dev.addChannel().setType(ChannelType.CID).signalUpdate().setParameter("oid", Long.parseLong(x[0]));
                                    set.add(dev);
                                }
                            }
                        } catch (LicenseErrorException e) {
                        }
                    }
                }
            }
        } else {
            // Generic path: a channel matches when every given parameter equals one of its
            // parameters. For example, given {a, b} against a channel holding only a, b stays in
            // the set, so that channel's device is not added.
            for (IChannel c : DBCore.getChannels().values()) {
                if (c.getType() == type) {
                    Set<IParameter> params = new HashSet<>();
                    params.addAll(Arrays.asList(parameters));
                    for (IParameter p : DBCore.getChannelParameters().values()) {
                        if (p.getParentId() == c.getId() && params.contains(p)) {
                            params.remove(p);
                        }
                    }
                    if (params.isEmpty()) {
                        set.add(DBCore.getDevices().get(c.getDeviceId()));
                    }
                }
            }
        }
        return set;
    }

    @Override
    public IDevice create(ChannelType type, IParameter... parameters)
            throws Exception,
            LicenseErrorException {
        // A tariff is required. A device limit of zero or less means no limit; a limit of 10 with
        // 10 devices already registered throws.
        if (Root.getInstance().getTariff() == null) {
            throw new LicenseErrorException();
        }
        if (Root.getInstance().getTariff().getDevices() > 0) {
            int cnt = DBCore.getDevices().size();
            if (cnt >= Root.getInstance().getTariff().getDevices()) {
                throw new LicenseErrorException();
            }
        }
        // The device and its first channel are flagged for update, and null parameters are
        // skipped, so port and protocol may be absent.
        IDevice device = new Device().signalUpdate();
        IChannel channel = device.addChannel().setType(type).signalUpdate();
        for (IParameter p : parameters) {
            if (p != null) {
                channel.addParameter(p);
            }
        }
        ((Device) device).construct();

        // Первый запрос после идентификации устройства
        device.getCommandsQueue().add(new CommandDescriptor(Command.GetConfig));
        // The queue order is GetConfig, GetCondition, then GetBalance, and update runs only after
        // all three are queued.
        device.getCommandsQueue().add(new CommandDescriptor(Command.GetCondition));
        device.getCommandsQueue().add(new CommandDescriptor(Command.GetBalance));
        ((Device) device).update();
        return device;
    }

    /**
     * Returns the shared static map itself, so callers' changes are visible everywhere.
     */
    public Map<Long, Queue<CommandDescriptor>> getCommandsQueue() {
        return commandsQueue;
    }

    public Map<Long, SortedMap<Date, CommandDescriptor>> getCommandsBean() {
        return commandsBean;
    }

    public long getMaxOid() {
        return maxOid;
    }

    /**
     * Assigns only when the value differs.
     */
    public void setMaxOid(long oid) {
        if (maxOid != oid) {
            maxOid = oid;
        }
    }

    /**
     * Rows come back ordered by id, each turned into a Device by construct(rs).
     */
    public static List<Device> list()
            throws SQLException {

        List<Device> list = new ArrayList<>();
        try (Statement st = DB.connect("devices").createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM devices ORDER BY id")) {
            while (rs.next()) {
                Device d = new Device();
                list.add(d.construct(rs));
            }
        }
        return list;
    }

    /**
     * Removes only the table row and returns the id it was given; the DBCore maps are not touched
     * here.
     */
    public static Long delete(Long id)
            throws SQLException {

        try (Statement st = DB.connect("devices").createStatement()) {
            st.executeUpdate("DELETE FROM devices WHERE id = " + id);
        }
        return id;
    }
}
