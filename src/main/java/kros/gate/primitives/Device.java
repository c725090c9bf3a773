/*
 * Keeps the gate's in-memory record of one device: scalar fields plus a bit mask of boolean
 * states, written to the "devices" table and to a per-device settings line. Related channels,
 * sensors, sections, extenders and phones are not held here; each lookup scans DBCore's shared
 * maps for entries whose device id equals this id. Setters mark the object dirty when a value
 * really changes, calcCondition derives alarm, fault and guard status from the sections and flags,
 * and signalUpdate then persists through update only if the dirty bit is set. update inserts or
 * updates the row, registers the device in DBCore maps and reports changes to NetFactoryGate;
 * construct() restores settings-held values onto the channels.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

import kros.common.enums.AlarmStatus;
import kros.common.enums.ChannelType;
import kros.common.enums.ExtenderType;
import kros.common.enums.FaultStatus;
import kros.common.enums.GuardStatus;
import kros.common.enums.LightStatus;
import kros.common.enums.LinkStatus;
import kros.common.enums.WebConnectType;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.exceptions.ExtenderNotFoundException;
import kros.common.exceptions.ParameterNotFoundException;
import kros.common.exceptions.PhoneNotFoundException;
import kros.common.exceptions.SectionNotFoundException;
import kros.common.exceptions.SensorNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IExtender;
import kros.common.interfaces.IPhone;
import kros.common.interfaces.IResponsible;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.server.toolbox.KeyPair;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;
import kros.gate.factory.Devices;
import kros.gate.http.NetFactoryGate;
import kros.gate.http.WebSocketToolbox;

public class Device implements IDevice, Serializable {

    /**
     * Each flag is a distinct power of two packed into flags; FLAG_AKB is 2^24, so 2^21 to 2^23
     * are unused here. Every bit is below 2^31, so the mask still fits in the int that
     * construct(ResultSet) reads back.
     */
    private static final int FLAG_ACTUALIZED = 1;
    private static final int FLAG_BLOCKED = 2;
    private static final int FLAG_NO_SECTIONS = 4;
    private static final int FLAG_BOX_OPENED = 8;
    private static final int FLAG_BURN_ERROR = 16;
    private static final int FLAG_BURN_FLOW = 32;
    private static final int FLAG_BURN_READY = 64;
    private static final int FLAG_CONFIGURING = 128;
    private static final int FLAG_ENGINEER_MODE = 256;
    private static final int FLAG_CHAN_FAULT = 512;
    private static final int FLAG_RESERVED_POWER = 1024;
    private static final int FLAG_RESERVED_POWER_ALARM = 2048;
    private static final int FLAG_COLD = 4096;
    private static final int FLAG_HOT = 8192;
    private static final int FLAG_FAULT = 16384;
    private static final int FLAG_EXT_ALARM = 32768;
    private static final int FLAG_LEARN_MODE = 65536;
    private static final int FLAG_DROP_CONFIG = 131072;
    private static final int FLAG_SAFE_ARM = 262144;
    private static final int FLAG_DELETED = 524288;
    private static final int FLAG_SEMICOLON = 1048576;
    private static final int FLAG_AKB = 16777216;

    /**
     * -1 marks a device with no database row yet; updateDB then runs an INSERT and replaces it
     * with the generated key.
     */
    protected long id = -1;
    protected String number = "";
    protected String description = "";
    protected LinkStatus linkStatus = LinkStatus.Unknown;
    protected String firmwareVersion = "";
    protected String type = "";
    /**
     * Starting with FLAG_ACTUALIZED set makes the first signalUpdate on a new object run update
     * even if no setter has changed anything.
     */
    protected long flags = FLAG_ACTUALIZED;
    protected String password = "";
    protected String imei = "";
    protected AlarmStatus alarmStatus = AlarmStatus.Unknown;
    protected FaultStatus faultStatus = FaultStatus.Unknown;
    protected GuardStatus guardStatus = GuardStatus.Unknown;
    protected Date alarmStatusTime = new Date(0);
    protected Date faultStatusTime = new Date(0);
    protected Date guardStatusTime = new Date(0);
    protected LightStatus lightStatus = LightStatus.Unknown;
    protected Date boxOpenedTime = new Date(0);
    protected Date reservedPowerTime = new Date(0);
    protected Date chanFaultTime = new Date(0);
    /**
     * Default returned by getPowerFaultTimeout; only setPowerFaultTimeout changes it, and neither
     * updateDB nor construct(ResultSet) stores or loads it.
     */
    protected long powerFaultTimeout = 30000;
    /**
     * Second dirty marker, separate from FLAG_ACTUALIZED: only the setters for id, number, link
     * status, description, firmware, type, imei and the three statuses raise it, and only then
     * does update add the id to NetFactoryGate's changed-device set. Flag-only setters raise
     * FLAG_ACTUALIZED alone.
     */
    private boolean actual = false;

    /**
     * Transient, so Java serialization skips it, and updateDB never writes it.
     */
    protected transient Object config;

    /**
     * Engineer mode starts on, so a new device's flags are FLAG_ACTUALIZED | FLAG_ENGINEER_MODE =
     * 257, and calcCondition ignores the external-alarm flag until engineer mode is turned off.
     */
    public Device() {
        setEngineerMode(true);
    }

    /**
     * Copies every device in DBCore into a new list, deleted ones included, so callers may modify
     * the list without touching the shared map.
     */
    public static List<IDevice> list() throws SQLException, Exception {
        List<IDevice> list = new ArrayList<>();
        for (IDevice d : DBCore.getDevices().values()) {
            list.add(d);
        }
        return list;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public IDevice setId(long id) {
        // Each value setter follows this pattern: compare first, raise both dirty markers only on
        // a real change, then assign. Setting the same value leaves the dirty state as it was.
        if (this.id != id) {
            setActualized(true);
            actual = true;
        }
        this.id = id;
        return this;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public IDevice setNumber(String setNumber) {
        if (!number.equals(setNumber)) {
            setActualized(true);
            actual = true;
        }
        this.number = setNumber;
        return this;
    }

    @Override
    public IChannel getChannel(ChannelType type) throws ChannelNotFoundException, SQLException {
        for (IChannel c : DBCore.getChannels().values()) {
            if (c.getDeviceId() == id && c.getType() == type) {
                return c;
            }
        }
        throw new ChannelNotFoundException("Device " + number + ": " + type);
    }

    @Override
    public LinkStatus getLinkStatus() {
        return linkStatus;
    }

    @Override
    public IDevice setLinkStatus(LinkStatus status) {
        if (linkStatus != status) {
            setActualized(true);
            actual = true;
        }
        this.linkStatus = status;
        return this;
    }

    @Override
    public boolean isNoSections() {
        return (flags & FLAG_NO_SECTIONS) != 0;
    }

    /**
     * Flag setters share this shape: set FLAG_ACTUALIZED only when the bit actually flips, then
     * set or clear the bit. They never raise actual, so a flag change alone is persisted but not
     * reported as a changed device.
     */
    @Override
    public IDevice setNoSections(boolean yes) {
        if (isNoSections() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_NO_SECTIONS;
        } else {
            flags &= ~FLAG_NO_SECTIONS;
        }
        return this;
    }

    @Override
    public boolean isCold() {
        return (flags & FLAG_COLD) != 0;
    }

    @Override
    public IDevice setCold(boolean yes) {
        if (isCold() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_COLD;
        } else {
            flags &= ~FLAG_COLD;
        }
        return this;
    }

    @Override
    public boolean isHot() {
        return (flags & FLAG_HOT) != 0;
    }

    @Override
    public IDevice setHot(boolean yes) {
        if (isHot() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_HOT;
        } else {
            flags &= ~FLAG_HOT;
        }
        return this;
    }

    @Override
    public boolean isFault() {
        return (flags & FLAG_FAULT) != 0;
    }

    @Override
    public IDevice setFault(boolean yes) {
        if (isFault() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_FAULT;
        } else {
            flags &= ~FLAG_FAULT;
        }
        return this;
    }

    @Override
    public boolean isExtAlarm() {
        return (flags & FLAG_EXT_ALARM) != 0;
    }

    @Override
    public IDevice setExtAlarm(boolean yes) {
        if (isExtAlarm() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_EXT_ALARM;
        } else {
            flags &= ~FLAG_EXT_ALARM;
        }
        return this;
    }

    @Override
    public boolean isLearnMode() {
        return (flags & FLAG_LEARN_MODE) != 0;
    }

    @Override
    public IDevice setLearnMode(boolean yes) {
        if (isLearnMode() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_LEARN_MODE;
        } else {
            flags &= ~FLAG_LEARN_MODE;
        }
        return this;
    }

    @Override
    public ISensor getSensorByIndex(int index) throws SensorNotFoundException, SQLException {
        for (ISensor s : DBCore.getSensors().values()) {
            if (s.getDeviceId() == id && s.getIndex() == index) {
                return s;
            }
        }
        throw new SensorNotFoundException(index + "");
    }

    @Override
    public ISection getSectionByIndex(int index) throws SectionNotFoundException, SQLException {
        for (ISection s : DBCore.getSections().values()) {
            if (s.getDeviceId() == id && s.getIndex() == index) {
                return s;
            }
        }
        throw new SectionNotFoundException(index + "");
    }

    @Override
    public IExtender getExtenderByIndex(ExtenderType type, int index) throws ExtenderNotFoundException, SQLException {
        for (IExtender s : DBCore.getExtenders().values()) {
            if (s.getDeviceId() == id && s.getIndex() == index
                    && ((s.getType().ordinal() < ExtenderType.URadio.ordinal() && (type == null || type.ordinal() < ExtenderType.URadio.ordinal()))
                    || (type != null && type.ordinal() >= ExtenderType.URadio.ordinal() && s.getType() == type))) {
                return s;
            }
        }
        throw new ExtenderNotFoundException(index + "");
    }

    @Override
    public boolean isBlocked() {
        return (flags & FLAG_BLOCKED) != 0;
    }

    @Override
    public IDevice setBlocked(boolean yes) {
        if (isBlocked() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_BLOCKED;
        } else {
            flags &= ~FLAG_BLOCKED;
        }
        return this;
    }

    @Override
    public Date getLastPacketTime() throws Exception {
        Date time = new Date(0);
        for (IChannel channel : DBCore.getChannels().values()) {
            if (channel.getDeviceId() == id && time.before(channel.getLastPacketTime())) {
                time = channel.getLastPacketTime();
            }
        }
        return time;
    }

    @Override
    public Queue<CommandDescriptor> getCommandsQueue() {
        if (!Devices.getInstance().getCommandsQueue().containsKey(id)) {
            Devices.getInstance().getCommandsQueue().put(id, new ConcurrentLinkedQueue<>());
        }
        return Devices.getInstance().getCommandsQueue().get(id);
    }

    @Override
    public SortedMap<Date, CommandDescriptor> getCommandsBean() {
        if (!Devices.getInstance().getCommandsBean().containsKey(id)) {
            Devices.getInstance().getCommandsBean().put(id, new ConcurrentSkipListMap<>());
        }
        return Devices.getInstance().getCommandsBean().get(id);
    }

    @Override
    public IDevice setActualized(boolean yes) {
        if (yes) {
            flags |= FLAG_ACTUALIZED;
        } else {
            flags &= ~FLAG_ACTUALIZED;
        }
        return this;
    }

    @Override
    public IDevice signalUpdate() throws Exception {
        if (isActualized()) {
            update();
        }
        return this;
    }

    @Override
    public boolean isActualized() {
        return (flags & FLAG_ACTUALIZED) != 0;
    }

    @Override
    public ISensor addSensor() throws SQLException {
        ISensor s = new Sensor().setDeviceId(id);
        return s;
    }

    @Override
    public ISection addSection() throws SQLException {
        ISection s = new Section().setDeviceId(id);
        return s;
    }

    @Override
    public IExtender addExtender() throws SQLException {
        IExtender s = new Extender().setDeviceId(id);
        return s;
    }

    @Override
    public IChannel addChannel() throws SQLException {
        IChannel channel = new Channel().setDeviceID(id);
        return channel;
    }

    @Override
    public IDevice removeSensor(int index) throws SQLException {
        try {
            ISensor sensor = getSensorByIndex(index);
            DBCore.getSensors().remove(sensor.getId());
            ((Sensor) sensor).delete();
        } catch (SensorNotFoundException e) {
        } catch (Exception ex) {
            Log.log("server", "Device").error(ex);
        }
        return this;
    }

    @Override
    public IDevice removeSection(int index) throws SQLException {
        try {
            ISection section = getSectionByIndex(index);
            DBCore.getSections().remove(section.getId());
            ((Section) section).delete();
        } catch (SectionNotFoundException e) {
        } catch (Exception ex) {
            Log.log("server", "Device").error(ex);
        }
        return this;
    }

    @Override
    public IDevice removeExtender(ExtenderType type, int index) throws SQLException {
        try {
            IExtender extender = getExtenderByIndex(type, index);
            DBCore.getExtenders().remove(extender.getId());
            ((Extender) extender).delete();
        } catch (ExtenderNotFoundException e) {
        } catch (Exception ex) {
            Log.log("server", "Device").error(ex);
        }
        return this;
    }

    @Override
    public IDevice removeChannel(IChannel channel) throws SQLException {
        try {
            DBCore.getChannels().remove(getChannel(channel.getType()).getId());
        } catch (ChannelNotFoundException e) {
        }
        return this;
    }

    @Override
    public List<IChannel> getChannels() throws Exception {
        List<IChannel> list = new ArrayList<>();
        for (IChannel c : DBCore.getChannels().values()) {
            if (c.getDeviceId() == id) {
                list.add(c);
            }
        }
        return list;
    }

    @Override
    public List<ISection> getSections() throws SQLException {
        List<ISection> list = new ArrayList<>();
        for (ISection s : DBCore.getSections().values()) {
            if (s.getDeviceId() == id) {
                list.add(s);
            }
        }
        return list;
    }

    @Override
    public List<ISensor> getSensors() throws SQLException {
        List<ISensor> list = new ArrayList<>();
        for (ISensor s : DBCore.getSensors().values()) {
            if (s.getDeviceId() == id) {
                list.add(s);
            }
        }
        return list;
    }

    @Override
    public List<IExtender> getExtenders() throws Exception {
        List<IExtender> list = new ArrayList<>();
        for (IExtender e : DBCore.getExtenders().values()) {
            if (e.getDeviceId() == id) {
                list.add(e);
            }
        }
        return list;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public IDevice setDescription(String description) {
        if (!this.description.equals(description)) {
            setActualized(true);
            actual = true;
        }
        this.description = description;
        return this;
    }

    @Override
    public IPhone addPhone() throws Exception {
        IPhone phone = new DevicePhone().setParentId(id).signalUpdate();
        return phone;
    }

    @Override
    public List<IPhone> getPhones() throws Exception {
        List<IPhone> list = new ArrayList<>();
        for (IPhone p : DBCore.getDevicePhones().values()) {
            if (p.getParentId() == id) {
                list.add(p);
            }
        }
        return list;
    }

    @Override
    public IPhone getPhone(String phoneNumber) throws PhoneNotFoundException, SQLException {
        // Both sides are normalized, so numbers written in different formats still match when
        // Phone.normalizePhoneNumber maps them to the same string.
        String n = Phone.normalizePhoneNumber(phoneNumber);
        for (IPhone p : DBCore.getDevicePhones().values()) {
            if (p.getParentId() == id && n.equals(Phone.normalizePhoneNumber(p.getPhoneNumber()))) {
                return p;
            }
        }
        throw new PhoneNotFoundException(phoneNumber);
    }

    @Override
    public IPhone getPhone(int simNumber) throws PhoneNotFoundException, SQLException {
        for (IPhone p : DBCore.getDevicePhones().values()) {
            if (p.getParentId() == id && p.getSimNumber() == simNumber) {
                return p;
            }
        }
        throw new PhoneNotFoundException("SIM" + simNumber);
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public IDevice setFirmwareVersion(String version) {
        if (!firmwareVersion.equals(version)) {
            setActualized(true);
            actual = true;
        }
        firmwareVersion = version;
        return this;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public IDevice setType(String type) {
        if (!this.type.equals(type)) {
            setActualized(true);
            actual = true;
        }
        this.type = type;
        return this;
    }

    @Override
    public IDevice calcCondition() throws Exception {
        AlarmStatus alarmStatus = AlarmStatus.NotAlarm;
        FaultStatus faultStatus = isChanFault() ? FaultStatus.Fault : FaultStatus.NotFault;
        GuardStatus guardStatus = GuardStatus.NotGuard;
        boolean wasDisarm = false;
        boolean wasArm = false;

        // Sections are read once; empty ones and control ones are skipped entirely, so they affect
        // none of the three results.
        for (ISection s : getSections()) {
            if (!s.isEmpty()) {
                // Each section recomputes its own state before it is read, so the device result
                // reflects current section data rather than stored values.
                s.calcCondition();

                if (!s.isControl()) {
                    // Any single counted section in Alarm or Fault sets that status for the whole
                    // device.
                    if (s.getAlarmStatus() == AlarmStatus.Alarm) {
                        alarmStatus = AlarmStatus.Alarm;
                    }
                    if (s.getFaultStatus() == FaultStatus.Fault) {
                        faultStatus = FaultStatus.Fault;
                    }
                    // Kts, fire, water and gas sections can raise alarm or fault, but are left out
                    // of the guard computation.
                    if (s.isKts() || s.isFire() || s.isWater() || s.isGas()) {
                        continue;
                    }

                    // Guard counts as armed, Partial as both armed and disarmed, every other
                    // status as disarmed.
                    if (s.getGuardStatus() == GuardStatus.Guard) {
                        wasArm = true;
                    } else if (s.getGuardStatus() == GuardStatus.Partial) {
                        wasArm = true;
                        wasDisarm = true;
                    } else {
                        wasDisarm = true;
                    }
                }
            }
        }

        // Example: one section Guard and one NotGuard gives Partial; only Guard sections give
        // Guard; no counted sections at all give NotGuard.
        if (wasArm && wasDisarm) {
            guardStatus = GuardStatus.Partial;
        } else if (wasArm) {
            guardStatus = GuardStatus.Guard;
        } else {
            guardStatus = GuardStatus.NotGuard;
        }

        // Device-level flags are applied after the sections and can only raise alarm or fault,
        // never clear them.
        if (isBoxOpened() || isReservedPowerAlarm()) {
            alarmStatus = AlarmStatus.Alarm;
        }
        if (isHot() || isCold()) {
            alarmStatus = AlarmStatus.Alarm;
        }
        if (isFault()) {
            faultStatus = FaultStatus.Fault;
        }
        // The external alarm is ignored while engineer mode is on, which is the state a new Device
        // starts in.
        if (isExtAlarm() && !isEngineerMode()) {
            alarmStatus = AlarmStatus.Alarm;
        }
        // The setters stamp a new time only for a status that changed; signalUpdate then persists
        // if any of them, or an earlier change, set the dirty bit.
        setAlarmStatus(alarmStatus);
        setFaultStatus(faultStatus);
        setGuardStatus(guardStatus);
        signalUpdate();
        return this;
    }

    @Override
    public AlarmStatus getAlarmStatus() {
        return alarmStatus;
    }

    @Override
    public IDevice setAlarmStatus(AlarmStatus status) {
        // The status time is taken only on a change, so it records when the current status began,
        // not the last time it was set.
        if (alarmStatus != status) {
            setActualized(true);
            actual = true;
            alarmStatusTime = new Date(System.currentTimeMillis());
        }
        this.alarmStatus = status;
        return this;
    }

    @Override
    public Date getAlarmStatusTime() {
        return alarmStatusTime;
    }

    @Override
    public FaultStatus getFaultStatus() {
        return faultStatus;
    }

    @Override
    public IDevice setFaultStatus(FaultStatus status) {
        // Besides the dirty markers, a change queues the id in NetFactoryGate's "toAdd" set when
        // entering Fault and in "toRemove" on any other change; the map values are cast to
        // Set<Long>.
        if (faultStatus != status) {
            setActualized(true);
            if (status.equals(FaultStatus.Fault)) {
                ((Set<Long>) NetFactoryGate.getInstance().getNewFaults().get("toAdd")).add(id);
            } else {
                ((Set<Long>) NetFactoryGate.getInstance().getNewFaults().get("toRemove")).add(id);
            }
            actual = true;
            faultStatusTime = new Date(System.currentTimeMillis());
        }
        this.faultStatus = status;
        return this;
    }

    @Override
    public Date getFaultStatusTime() {
        return faultStatusTime;
    }

    @Override
    public GuardStatus getGuardStatus() {
        return guardStatus;
    }

    @Override
    public IDevice setGuardStatus(GuardStatus status) {
        if (guardStatus != status) {
            setActualized(true);
            actual = true;
            guardStatusTime = new Date(System.currentTimeMillis());
        }
        this.guardStatus = status;
        return this;
    }

    @Override
    public Date getGuardStatusTime() {
        return guardStatusTime;
    }

    @Override
    public boolean isBoxOpened() {
        return (flags & FLAG_BOX_OPENED) != 0;
    }

    @Override
    public IDevice setBoxOpened(boolean yes) {
        // The opening time is stamped only when the bit flips; as a flag setter it does not raise
        // actual, and setReservedPower and setChanFault follow the same rule.
        if (isBoxOpened() != yes) {
            setActualized(true);
            boxOpenedTime = new Date(System.currentTimeMillis());
        }
        if (yes) {
            flags |= FLAG_BOX_OPENED;
        } else {
            flags &= ~FLAG_BOX_OPENED;
        }
        return this;
    }

    @Override
    public Date getBoxOpenedTime() {
        return boxOpenedTime;
    }

    @Override
    public boolean isReservedPower() {
        return (flags & FLAG_RESERVED_POWER) != 0;
    }

    @Override
    public IDevice setReservedPower(boolean yes) {
        if (isReservedPower() != yes) {
            setActualized(true);
            reservedPowerTime = new Date(System.currentTimeMillis());
        }
        if (yes) {
            flags |= FLAG_RESERVED_POWER;
        } else {
            flags &= ~FLAG_RESERVED_POWER;
        }
        return this;
    }

    @Override
    public Date getReservedPowerTime() {
        return reservedPowerTime;
    }

    @Override
    public boolean isReservedPowerAlarm() {
        return (flags & FLAG_RESERVED_POWER_ALARM) != 0;
    }

    @Override
    public IDevice setReservedPowerAlarm(boolean yes) {
        if (isReservedPowerAlarm() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_RESERVED_POWER_ALARM;
        } else {
            flags &= ~FLAG_RESERVED_POWER_ALARM;
        }
        return this;
    }

    @Override
    public boolean isChanFault() {
        return (flags & FLAG_CHAN_FAULT) != 0;
    }

    @Override
    public IDevice setChanFault(boolean yes) {
        if (isChanFault() != yes) {
            setActualized(true);
            chanFaultTime = new Date(System.currentTimeMillis());
        }
        if (yes) {
            flags |= FLAG_CHAN_FAULT;
        } else {
            flags &= ~FLAG_CHAN_FAULT;
        }
        return this;
    }

    @Override
    public Date getChanFaultTime() {
        return chanFaultTime;
    }

    @Override
    public boolean isBurnError() {
        return (flags & FLAG_BURN_ERROR) != 0;
    }

    @Override
    public IDevice setBurnError(boolean yes) {
        if (isBurnError() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_BURN_ERROR;
        } else {
            flags &= ~FLAG_BURN_ERROR;
        }
        return this;
    }

    @Override
    public boolean isBurnFlow() {
        return (flags & FLAG_BURN_FLOW) != 0;
    }

    @Override
    public IDevice setBurnFlow(boolean yes) {
        if (isBurnFlow() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_BURN_FLOW;
        } else {
            flags &= ~FLAG_BURN_FLOW;
        }
        return this;
    }

    @Override
    public boolean isBurnReady() {
        return (flags & FLAG_BURN_READY) != 0;
    }

    @Override
    public IDevice setBurnReady(boolean yes) {
        if (isBurnReady() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_BURN_READY;
        } else {
            flags &= ~FLAG_BURN_READY;
        }
        return this;
    }

    @Override
    public boolean isEngineerMode() {
        return (flags & FLAG_ENGINEER_MODE) != 0;
    }

    @Override
    public IDevice setEngineerMode(boolean yes) {
        if (isEngineerMode() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_ENGINEER_MODE;
        } else {
            flags &= ~FLAG_ENGINEER_MODE;
        }
        return this;
    }

    @Override
    public boolean isConfiguring() {
        return (flags & FLAG_CONFIGURING) != 0;
    }

    @Override
    public IDevice setConfiguring(boolean yes) {
        if (isConfiguring() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_CONFIGURING;
        } else {
            flags &= ~FLAG_CONFIGURING;
        }
        return this;
    }

    @Override
    public LightStatus getLightStatus() {
        return lightStatus;
    }

    @Override
    public IDevice setLightStatus(LightStatus status) {
        if (lightStatus != status) {
            setActualized(true);
        }
        this.lightStatus = status;
        return this;
    }

    @Override
    public long getPowerFaultTimeout() {
        return powerFaultTimeout;
    }

    public void setPowerFaultTimeout(long powerFaultTimeout) {
        this.powerFaultTimeout = powerFaultTimeout;
    }

    // Restores the CID object id, key, IMEI and description stored in the settings for this device.
    public IDevice construct() throws Exception {
        try {
            IChannel pk4 = getChannel(ChannelType.PK4);
            // The hex form of keyCipher is compared with the stored key, and ident, the formatted
            // id6, is the settings key suffix shared with update().
            String key = new ByteBuffer((byte[]) pk4.getParameter("keyCipher")).toHex();
            long id6 = (Long) pk4.getParameter("id6");
            String ident = new ByteBuffer().reverse(true).put6Word(id6).toHexFormated();

            try {
                IChannel cid = getChannel(ChannelType.CID);

                // The stored value is "oid,key,imei,description", defaulting to the current oid
                // and key with "_" placeholders. Splitting with limit 4 keeps commas inside the
                // description: "17,<key>,_,Shop, north" gives x[3] = "Shop, north".
                String[] x = Settings.getInstance().get("devices:device." + ident, cid.getParameter("oid") + "," + key + "," + "_" + "," + "_").split(",", 4);

                // A differing stored key is placed in keyTemporary; keyCipher itself is left
                // unchanged.
                if (!key.equals(x[1])) {
                    pk4.setParameter("keyTemporary", new ByteBuffer(x[1]).getBuffer());
                }
                // A stored value with fewer than three or four fields throws here; the catch just
                // skips that field.
                try {
                    if (!x[2].equals("_")) {
                        setImei(x[2]);
                    }
                } catch (IndexOutOfBoundsException iible) {
                }

                try {
                    if (!x[3].equals("_")) {
                        setDescription(x[3]);
                    }
                } catch (IndexOutOfBoundsException iiebe) {
                }

                // A non-numeric oid throws NumberFormatException, which reaches the outer catch
                // and stops the rest of the restore without setting any oid.
                long oid = Long.parseLong(x[0]);
                boolean dupes = false;
                // Looks for another device's CID channel already holding this oid; channels
                // without an oid parameter are skipped.
                for (IChannel c : DBCore.getChannels().values()) {
                    if (c.getType() != ChannelType.CID) {
                        continue;
                    }
                    try {
                        if (c.getDeviceId() != id && (Long) c.getParameter("oid") == oid) {
                            dupes = true;
                            break;
                        }
                    } catch (ParameterNotFoundException ex) {
                    }
                }
                // The stored oid is applied only if no other device uses it; otherwise the channel
                // keeps its current oid.
                if (!dupes) {
                    cid.setParameter("oid", oid).signalUpdate();
                }
            } catch (ChannelNotFoundException noCid) {
                // With no CID channel, one is created and saved, and the default oid in the
                // settings lookup becomes id6.
                IChannel cid = addChannel().setType(ChannelType.CID).signalUpdate();
                String[] x = Settings.getInstance().get("devices:device." + ident, id6 + "," + key + "," + "_" + "," + "_").split(",", 4);

                if (!key.equals(x[1])) {
                    pk4.setParameter("keyTemporary", new ByteBuffer(x[1]).getBuffer());
                }
                try {
                    if (!x[2].equals("_")) {
                        setImei(x[2]);
                    }
                } catch (IndexOutOfBoundsException iible) {
                }

                try {
                    if (!x[3].equals("_")) {
                        setDescription(x[3]);
                    }
                } catch (IndexOutOfBoundsException iiebe) {
                }

                long oid = Long.parseLong(x[0]);
                boolean dupes = false;
                for (IChannel c : DBCore.getChannels().values()) {
                    if (c.getType() != ChannelType.CID) {
                        continue;
                    }
                    try {
                        if (c.getDeviceId() != id && (Long) c.getParameter("oid") == oid) {
                            dupes = true;
                            break;
                        }
                    } catch (ParameterNotFoundException ex) {
                    }
                }
                // The highest oid seen is tracked so later allocations start above every known
                // value.
                if (oid > (Devices.getInstance().getMaxOid())) {
                    Devices.getInstance().setMaxOid(oid);
                }
                if (!dupes) {
                    cid.setParameter("oid", oid).signalUpdate();
                } else {
                    // Fallback order: id6 first, and if another device already holds that too,
                    // maxOid + 1. Example: maxOid 40, stored oid 12 taken, id6 also taken, so the
                    // channel gets 41 and maxOid becomes 41.
                    oid = id6;
                    boolean bad = false;
                    for (IChannel c : DBCore.getChannels().values()) {
                        if (c.getType() != ChannelType.CID) {
                            continue;
                        }
                        try {
                            if ((long) c.getParameter("oid") == oid && c.getDeviceId() != id) {
                                bad = true;
                                break;
                            }
                        } catch (ParameterNotFoundException ex) {
                        }
                    }
                    if (oid > (Devices.getInstance().getMaxOid())) {
                        Devices.getInstance().setMaxOid(oid);
                    }
                    if (bad) {
                        oid = Devices.getInstance().getMaxOid() + 1;
                        Devices.getInstance().setMaxOid(oid);
                    }
                    cid.setParameter("oid", oid).signalUpdate();

                    // The settings line is rewritten with the chosen oid, keeping the stored key,
                    // imei and description fields, so the next restore finds no conflict.
                    Settings.getInstance().clear("devices:device." + ident);
                    Settings.getInstance().put("devices:device." + ident, oid + "," + x[1] + "," + x[2] + "," + x[3]);
                    Settings.getInstance().saveSettingsSignal();
                }
            }
        } catch (Exception e) {
        }
        return this;
    }

    public IDevice update() throws Exception {
        // A new device is inserted first so it has an id before the DBCore maps and the web
        // announcement use it; updateDB then runs again below as an UPDATE.
        if (id == -1) {
            actual = true;
            updateDB();
            try {
                WebSocketToolbox.sendSmthgToWebArm(WebSocketToolbox.sendNewDevice(this, WebConnectType.WebArm),
                        "WEBSocket device update sending exception...");
            } catch (Exception ex) {
                Log.log("WEBSocket", "WEBSocket device update exception...").error(ex);
            }

        }
        // sn6 falls back to id6 when the channel has no sn6 parameter, so the pair key is (id6,
        // id6) in that case.
        long id6 = 0, sn6 = 0;
        try {
            IChannel c = getChannel(ChannelType.PK4);
            id6 = (Long) c.getParameter("id6");
            sn6 = id6;
            try {
                sn6 = (Long) c.getParameter("sn6");
            } catch (Exception e) {
            }
            DBCore.getDevicePairs().put(new KeyPair(id6, sn6), this);

            // An empty number is filled from the formatted id6, the same text used as the settings
            // key suffix. Without a PK4 channel id6 stays 0 and the number stays empty.
            if (number.isEmpty()) {
                number = new ByteBuffer().reverse(true).put6Word(id6).toHexFormated();
            }
        } catch (Exception e) {
        }
        updateDB();
        // Registered under both id and number; an entry for a previous number is not removed here.
        DBCore.getDevices().put(id, this);
        DBCore.getDeviceNumbers().put(number, this);

        try {
            IChannel cid = getChannel(ChannelType.CID);
            IChannel pk4 = getChannel(ChannelType.PK4);
            String ident = new ByteBuffer().reverse(true).put6Word(id6).toHexFormated();
            String key = new ByteBuffer((byte[]) pk4.getParameter("keyCipher")).toHex();
            long oid = (Long) cid.getParameter("oid");
            // "_" for a missing imei and for an empty description matches the placeholders
            // construct() treats as "no value".
            String imei = "_";
            try {
                imei = (String) cid.getParameter("imei");
            } catch (Exception e) {
            }
            Settings.getInstance().clear("devices:device." + ident);
            Settings.getInstance().put("devices:device." + ident, oid + "," + key + "," + imei + "," + (description.isEmpty() ? "_" : description));
            Settings.getInstance().saveSettingsSignal();
        } catch (Exception e) {
        }
        // Only changes that raised actual are reported; flag-only changes reach the database but
        // not this set.
        if (actual) {
            NetFactoryGate.getInstance().getChangedDevices().add(id);
            actual = false;
        }

        // Clearing the bit last means signalUpdate does nothing more until a setter records a new
        // change.
        setActualized(false);
        return this;
    }

    public IDevice updateDB() {
        try {
            // One statement is chosen by id: UPDATE with the id as an eighteenth parameter, or
            // INSERT that returns the generated key. Parameters 1 to 17 are bound in the same
            // column order for both.
            try (PreparedStatement ps = DB.connect("devices").prepareStatement((id >= 0)
                    ? "UPDATE devices SET number = ?, description = ?, imei = ?,"
                    + "link_status = ?, firmware_version = ?, type = ?, flags = ?, "
                    + "alarm_status = ?, fault_status = ?, guard_status = ?, "
                    + "alarm_status_time = ?, fault_status_time = ?, "
                    + "guard_status_time = ?, light_status = ?, "
                    + "box_open_time = ?, reserved_power_time = ?, "
                    + "chan_fault_time = ? "
                    + "WHERE id = ?"
                    : "INSERT INTO devices (number, description, imei, link_status, firmware_version, type, flags, "
                    + "alarm_status, fault_status, guard_status, "
                    + "alarm_status_time, fault_status_time, "
                    + "guard_status_time, light_status, "
                    + "box_open_time, reserved_power_time, "
                    + "chan_fault_time) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, number);
                ps.setString(2, description);
                ps.setString(3, imei);
                ps.setString(4, this.linkStatus.toString());
                ps.setString(5, this.firmwareVersion);
                ps.setString(6, this.type);
                ps.setLong(7, this.flags);
                ps.setString(8, this.alarmStatus.toString());
                ps.setString(9, this.faultStatus.toString());
                ps.setString(10, this.guardStatus.toString());
                ps.setTimestamp(11, new Timestamp(alarmStatusTime.getTime()));
                ps.setTimestamp(12, new Timestamp(faultStatusTime.getTime()));
                ps.setTimestamp(13, new Timestamp(guardStatusTime.getTime()));
                ps.setString(14, this.lightStatus.toString());
                ps.setTimestamp(15, new Timestamp(boxOpenedTime.getTime()));
                ps.setTimestamp(16, new Timestamp(reservedPowerTime.getTime()));
                ps.setTimestamp(17, new Timestamp(chanFaultTime.getTime()));
                if (id >= 0) {
                    ps.setLong(18, id);
                    ps.executeUpdate();
                } else {
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();
                    // The generated key replaces -1 only if the driver returns a row; otherwise id
                    // stays -1 and the next update tries an INSERT again.
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
            // The "devices" connection is committed after the statement closes, so both paths need
            // this call for the write to become permanent.
            DB.connect("devices").commit();
        } catch (Exception ex) {
            Log.log("server", "Device").error(ex);
            ex.printStackTrace(System.err);
        }
        return this;
    }

    @Override
    public IDevice setConfigMap(Object map) {
        config = map;
        return this;
    }

    @Override
    public Object getConfigMap() {
        return config;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public IDevice setPassword(String password) {
        this.password = password;
        return this;
    }

    @Override
    public String getImei() {
        return imei;
    }

    @Override
    public IDevice setImei(String imei) {
        if (!this.imei.equals(imei)) {
            setActualized(true);
            actual = true;
        }
        this.imei = imei;
        return this;
    }

    @Override
    public IResponsible getResponsible(String string) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isDropConfig() {
        return (flags & FLAG_DROP_CONFIG) != 0;
    }

    @Override
    public void setDropConfig(boolean on) {
        if (on) {
            flags |= FLAG_DROP_CONFIG;
        } else {
            flags &= ~FLAG_DROP_CONFIG;
        }
    }

    @Override
    public boolean isSafeArm() {
        return (flags & FLAG_SAFE_ARM) != 0;
    }

    @Override
    public IDevice setSafeArm(boolean on) {
        if (on) {
            flags |= FLAG_SAFE_ARM;
        } else {
            flags &= ~FLAG_SAFE_ARM;
        }
        return this;
    }

    /**
     * Loads every persisted column, including flags with whatever FLAG_ACTUALIZED value was
     * stored; password, powerFaultTimeout, config and actual are left untouched. An unknown enum
     * name makes valueOf throw IllegalArgumentException, and a NULL time column makes getTime
     * throw NullPointerException.
     */
    public Device construct(ResultSet rs) throws SQLException {
        id = rs.getLong("id");
        number = rs.getString("number");
        description = rs.getString("description");
        imei = rs.getString("imei");
        linkStatus = LinkStatus.valueOf(rs.getString("link_status"));
        firmwareVersion = rs.getString("firmware_version");
        type = rs.getString("type");
        flags = rs.getInt("flags");
        alarmStatus = AlarmStatus.valueOf(rs.getString("alarm_status"));
        faultStatus = FaultStatus.valueOf(rs.getString("fault_status"));
        guardStatus = GuardStatus.valueOf(rs.getString("guard_status"));
        alarmStatusTime = new Date(rs.getTimestamp("alarm_status_time").getTime());
        faultStatusTime = new Date(rs.getTimestamp("fault_status_time").getTime());
        guardStatusTime = new Date(rs.getTimestamp("guard_status_time").getTime());
        lightStatus = LightStatus.valueOf(rs.getString("light_status"));
        boxOpenedTime = new Date(rs.getTimestamp("box_open_time").getTime());
        reservedPowerTime = new Date(rs.getTimestamp("reserved_power_time").getTime());
        chanFaultTime = new Date(rs.getTimestamp("chan_fault_time").getTime());
        return this;
    }

    @Override
    public boolean isDeleted() {
        return (flags & FLAG_DELETED) != 0;
    }

    @Override
    public IDevice setDeleted(boolean yes) {
        if (isDeleted() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_DELETED;
        } else {
            flags &= ~FLAG_DELETED;
        }
        return this;
    }

    @Override
    public boolean isSemicolonSupport() {
        return (flags & FLAG_SEMICOLON) != 0;
    }

    @Override
    public IDevice setSemicolonSupport(boolean yes) {
        if (isSemicolonSupport() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_SEMICOLON;
        } else {
            flags &= ~FLAG_SEMICOLON;
        }
        return this;
    }

    @Override
    public int getConditionID() {
        int conditionID = 5;
        if (alarmStatus == AlarmStatus.Alarm) {
            conditionID = 2;
        } else if (faultStatus == FaultStatus.Fault) {
            conditionID = 6;
        } else if (guardStatus == GuardStatus.Guard) {
            conditionID = 4;
        } else if (guardStatus == GuardStatus.Partial) {
            conditionID = 11;
        }

        return conditionID;
    }

    @Override
    public boolean isAKBConnected() {
        return ((flags & FLAG_AKB) != 0);
    }

    @Override
    public IDevice setAKBConnected(boolean yes) {

        if (isAKBConnected() != yes) {
            setActualized(true);
        }
        if (yes) {
            flags |= FLAG_AKB;
        } else {
            flags &= ~FLAG_AKB;
        }
        return this;

    }

}
