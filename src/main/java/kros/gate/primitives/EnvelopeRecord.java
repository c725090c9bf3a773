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
import java.util.Set;
import java.util.TimeZone;

import kros.common.enums.BroadcastType;
import kros.common.exceptions.IncomatibleObjectTypeException;
import kros.common.exceptions.OutOfBufferException;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IPackable;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Log;
import kros.envelope.enums.Event;
import kros.envelope.enums.EventType;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;
import kros.gate.factory.DB;
import kros.gate.http.NetFactoryGate;
import kros.gate.http.WebSocketToolbox;

/**
 * Envelope that is stored in the database and packed for broadcast.
 *
 */
public class EnvelopeRecord extends Envelope implements IPackable<IEnvelope>, Serializable {

    public EnvelopeRecord(){
        super();
    }

    public EnvelopeRecord(IEnvelope e) {
        super(e);
    }

    /**
     * For a new envelope (id is -1) sets the device condition, writes the
     * envelope to the database and passes it on to the gate and web queues.
     * Then puts it into DBCore.envelopes map and resets signal update.
     *
     * @return
     * @see DBCore
     * @throws Exception
     */
    public IEnvelope update() throws Exception {
        if (id == -1) {
            if (DBCore.getDeviceNumbers().containsKey(device.toString())) {
                deviceCondition = ((IDevice) DBCore.getDeviceNumbers().get(device.toString())).getConditionID();
            } else {
                deviceCondition = 0;
            }

            updateDB();
            if (id == -1) {
                return this;
            }
            // Only envelopes that are not blocked, and whose event is not blocked, go to the gate
            if (!isBlocked() && !getEvent().isBlocked()){
                NetFactoryGate.getInstance().getNewEventsForGate().add(new Envelope(this));
            }
            // Envelopes whose event code is in the web filter are not sent to the web
            if (!WebSocketToolbox.getWebArmFilter().contains(getEvent().getCode())){
                NetFactoryGate.getInstance().getNewEventsForWebArm().add(new Envelope(this));
            }
        }

        DBCore.getEnvelopes().put(id, this);
        setActualized(false);
        return this;
    }

    /**
     * Updates or inserts envelopes into database.
     *
     * @return
     */
    public IEnvelope updateDB() {
        try {
            try (PreparedStatement ps = DB.connect("envelope")
                    .prepareStatement(id >= 0
                            ? "UPDATE envelopes SET time = ?, received = ?, event_type = ?, event = ?, id_device = ?, section = ?, sensor = ?, extender = ?, source = ?, value = ?, user = ?, operator = ?, port = ?, device_condition = ?, flags = ? WHERE id = ?"
                            : "INSERT INTO envelopes (time, received, event_type, event, id_device, section, sensor, extender, source, value, user, operator, port, device_condition, flags) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                            PreparedStatement.RETURN_GENERATED_KEYS)) {
                ps.setTimestamp(1, new Timestamp(time.getTime()));
                ps.setTimestamp(2, new Timestamp(receivedTime.getTime()));
                ps.setInt(3, eventType.getCode());
                ps.setInt(4, event.getCode());
                ps.setString(5, device.toString());
                ps.setInt(6, section);
                ps.setInt(7, sensor);
                ps.setInt(8, extender);
                ps.setString(9, checkString(sourceMessage));
                ps.setString(10, checkString(value));
                ps.setString(11, checkString(user));
                ps.setString(12, checkString(operator));
                ps.setInt(13, port);
                ps.setInt(14, deviceCondition);
                ps.setInt(15, flags);
                if (id >= 0) {
                    ps.setLong(16, id);
                    ps.executeUpdate();
                } else {
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
            DB.connect("envelope").commit();
        } catch (Exception ex) {
            Log.log("server", "EnvelopeRecord").error(ex);
        }
        return this;
    }

    /**
     * Returns one envelope from data base query by defined id.
     *
     * @param id
     * @return
     * @throws SQLException
     */
    public static Envelope getSingleEnvelope(long id) throws SQLException {
        Envelope env = null;
        try (Statement st = DB.connect("envelopes").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM envelopes WHERE id= " + id);

            if (rs.next()) {
                env = new Envelope().construct(rs);
            }
        }
        return env;
    }

    /**
     * Returns all envelopes from data base query.
     *
     * @return
     * @throws SQLException
     */
    public static List<Envelope> list() throws SQLException {
        List<Envelope> list = new ArrayList<>();

        try (Statement st = DB.connect("envelopes").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM envelopes ORDER BY id DESC");
            while (rs.next()) {
                list.add(new Envelope().construct(rs));
            }
        }
        return list;
    }

    /**
     * Returns at most amount newest envelopes of the given device numbers,
     * leaving out the events in the filter list. Returns an empty list when
     * no device numbers are given.
     *
     * @param amount
     * @param numbers
     * @param filter
     * @return
     * @throws SQLException
     */
    public static List<Envelope> listWithLimit(int amount, Set<String> numbers, List<Integer> filter) throws SQLException {
        List<Envelope> list = new ArrayList<>();
        String deviceNumbers = "";
        String filterString = "";

        if (!numbers.isEmpty()) {
            for (String deviceNumber : numbers) {
                if (!deviceNumbers.equals("")) {
                    deviceNumbers += "OR ";
                } else {
                    deviceNumbers += "WHERE (";
                }
                deviceNumbers += "id_device= ? ";
            }
            deviceNumbers = deviceNumbers + ") ";

            if (!filter.isEmpty()) {
                deviceNumbers = deviceNumbers + "AND (";
            }
            for (int filterMessage : filter) {
                if (!filterString.equals("")) {
                    filterString += "AND ";
                }
                filterString += "event != '" + filterMessage + "' ";
            }

            deviceNumbers = deviceNumbers + filterString;
            if (!filter.isEmpty()) {
                deviceNumbers = deviceNumbers + ") ";
            }

            try (PreparedStatement ps = DB.connect("envelopes").prepareStatement("SELECT * FROM envelopes " + deviceNumbers + " ORDER BY id DESC LIMIT " + amount)) {
                int index = 1;
                for (String deviceNumber : numbers) {
                    ps.setString(index++, deviceNumber);
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    list.add(new Envelope().construct(rs));
                }
            }
        }
        return list;
    }

    /**
     * Returns envelopes from data base query. Must be defined time range,
     * and the device id.
     *
     * @param d1
     * @param d2
     * @param devID
     * @return
     * @throws SQLException
     */
    public static List<Envelope> listBetweenTwoDatesOfDevice(Date d1, Date d2, String devID) throws SQLException {
        List<Envelope> list = new ArrayList<>();
        Timestamp ts1 = new Timestamp(d1.getTime());
        Timestamp ts2 = new Timestamp(d2.getTime());

        try (PreparedStatement ps = DB.connect("envelopes").prepareStatement("SELECT * FROM envelopes WHERE (id_device = ?) AND (CAST(received AS TIMESTAMP) >= CAST('" + ts1 + "' AS TIMESTAMP)) AND (CAST(received AS TIMESTAMP) <= CAST('" + ts2 + "' AS TIMESTAMP)) ORDER BY id ASC")) {
            ps.setString(1, devID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new Envelope().construct(rs));
            }
        }
        return list;
    }

    /**
     * Returns envelopes from data base query. Must be defined time range,
     * list of filter elements.
     *
     * @param d1
     * @param d2
     * @param filter
     * @return
     * @throws SQLException
     */
    public static List<Envelope> listBetweenTwoDatesWithFilter(Date d1, Date d2, List<Integer> filter) throws SQLException {
        List<Envelope> list = new ArrayList<>();
        Timestamp ts1 = new Timestamp(d1.getTime());
        Timestamp ts2 = new Timestamp(d2.getTime());
        String filterString = "";

        if (!filter.isEmpty()) {
            for (int filterMessage : filter) {
                if (!filterString.equals("")) {
                    filterString += "AND ";
                }
                filterString += "event != '" + filterMessage + "' ";
            }
            filterString = "(" + filterString + ") AND ";
        }

        try (Statement st = DB.connect("envelopes").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM envelopes WHERE " + filterString + "(CAST(received AS TIMESTAMP) >= CAST('" + ts1 + "' AS TIMESTAMP)) AND (CAST(received AS TIMESTAMP) <= CAST('" + ts2 + "' AS TIMESTAMP)) ORDER BY id ASC");
            while (rs.next()) {
                list.add(new Envelope().construct(rs));
            }
        }
        return list;
    }

    /**
     * Returns all envelopes whose event type is in the filter list.
     *
     * @param filter
     * @return
     * @throws SQLException
     */
    public static List<Envelope> listOfAlarms(List<Integer> filter) throws SQLException {
        List<Envelope> list = new ArrayList<>();
        String str = "";

        for (int i : filter) {
            if (str.equals("")) {
                str = str + "WHERE ";
            } else {
                str = str + "OR ";
            }
            str = str + "event_type = '" + i + "' ";
        }
        try (Statement st = DB.connect("envelopes").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM envelopes " + str + "ORDER BY id ASC");
            while (rs.next()) {
                list.add(new Envelope().construct(rs));
            }
        }
        return list;
    }

    /**
     * Returns all envelopes of a particular device whose event type is in
     * the filter list.
     *
     * @param filter
     * @param number
     * @return
     * @throws SQLException
     */
    public static List<Envelope> listOfAlarmsOfDevice(List<Integer> filter, String number) throws SQLException {
        List<Envelope> list = new ArrayList<>();
        String str = "";

        for (int i : filter) {
            if (str.equals("")) {
                str = str + "WHERE (";
            } else {
                str = str + "OR ";
            }
            str = str + "event_type = '" + i + "' ";
        }
        str = str.equals("") ? "WHERE " : str + ") AND ";
        str = str + "id_device = ? ";

        try (PreparedStatement ps = DB.connect("envelopes").prepareStatement("SELECT * FROM envelopes " + str + "ORDER BY id ASC")) {
            ps.setString(1, number);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new Envelope().construct(rs));
            }
        }
        return list;
    }

    /**
     * Returns the most recent envelope from the device whose event type is
     * in the filter list.
     *
     * @param deviceID
     * @param filter
     * @return
     * @throws SQLException
     */
    public static List<Envelope> listOfFaults(String deviceID, List<Integer> filter) throws SQLException {
        List<Envelope> list = new ArrayList<>();
        String str = "";

        for (int i : filter) {
            if (str.equals("")) {
                str = str + "AND (";
            } else {
                str = str + "OR ";
            }
            str = str + "event_type = '" + i + "' ";
        }
        str = str.equals("") ? str : str + ")";

        String query = "SELECT * FROM envelopes WHERE id_device=? " + str + " ORDER BY id DESC LIMIT 1";

        try (PreparedStatement ps = DB.connect("envelopes").prepareStatement(query)) {
            ps.setString(1, deviceID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new Envelope().construct(rs));
            }
        }
        return list;
    }

    /**
     * Returns at most amount newest envelopes of the device, leaving out
     * envelopes with flag 16 set and the events in the filter list.
     *
     * @param deviceID
     * @param filter
     * @param amount
     * @return
     * @throws SQLException
     */
    public static List<Envelope> listOfDeviceWithFilterWithLimit(String deviceID, List<Integer> filter, int amount) throws SQLException {
        List<Envelope> list = new ArrayList<>();
        StringBuilder filterString = new StringBuilder();

        if (!filter.isEmpty()) {
            for (int filterMessage : filter) {
                if (!filterString.toString().equals("")) {
                    filterString.append("AND ");
                } else {
                    filterString.append(" AND (");
                }
                filterString.append("event != '").append(filterMessage).append("' ");
            }
            filterString.append(")");
        }

        String str = "SELECT * FROM envelopes WHERE id_device = ? AND BITAND(CAST(FLAGS AS INTEGER), CAST('16' AS INTEGER)) = '0'" + filterString + " ORDER BY id DESC LIMIT " + amount;

        try (PreparedStatement ps = DB.connect("envelopes").prepareStatement(str)) {
            ps.setString(1, deviceID);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new Envelope().construct(rs));
            }
        }
        return list;
    }

    /**
     * Updates the envelope if it is actualized.
     * @return 
     * @throws java.lang.Exception 
     */
    @Override
    public IEnvelope signalUpdate() throws Exception {
        if (isActualized()) {
            update();
        }
        return this;
    }

    /**
     * Return ByteBuffer with formed envelope.
     * @return 
     */
    @Override
    public ByteBuffer pack(TimeZone tz) {
        ByteBuffer packet = new ByteBuffer()
                .putByte(BroadcastType.Envelope.ordinal())
                .putDWord(this.id)
                .putDWord(this.time.getTime() / 1000)
                .putDWord(this.receivedTime.getTime() / 1000)
                .putWord(this.eventType.getCode())
                .putWord(this.event.getCode())
                .putString(this.device + "")
                .putWord(this.section)
                .putWord(this.sensor)
                .putWord(this.extender)
                .putString(this.sourceMessage + "")
                .putString(this.value + "")
                .putString(this.user + "")
                .putString(this.operator + "")
                .putWord(this.port)
                .putWord(this.deviceCondition)
                .putWord(this.flags);
        return packet.createMarked();
    }

    /**
     * Applying received envelope.
     * @param tz
     * @param packet
     * @return
     * @throws IncomatibleObjectTypeException 
     */
    @Override
    public IEnvelope apply(TimeZone tz, ByteBuffer packet) throws IncomatibleObjectTypeException {
        try {
            packet.mark();
            BroadcastType type = BroadcastType.values()[packet.getByte()];
            if (type != BroadcastType.Envelope) {
                throw new IncomatibleObjectTypeException(type.name());
            }

            this.id = packet.getDWord();
            this.time = new Date(packet.getDWord() * 1000L);
            this.receivedTime = new Date(packet.getDWord() * 1000L);
            this.eventType = EventType.getValue(packet.getWord());
            this.event = Event.getValue(packet.getWord());
            this.device = packet.getString();
            this.section = packet.getWord();
            this.sensor = packet.getWord();
            this.extender = packet.getWord();
            this.sourceMessage = packet.getString();
            this.value = packet.getString();
            this.user = packet.getString();
            this.operator = packet.getString();
            this.port = packet.getWord();
            this.deviceCondition = packet.getWord();
            this.flags = packet.getWord();

            if ("null".equals(this.sourceMessage)) {
                this.sourceMessage = null;
            }
            if ("null".equals(this.value)) {
                this.value = null;
            }
            if ("null".equals(this.user)) {
                this.user = null;
            }
            if ("null".equals(this.operator)) {
                this.operator = null;
            }

        } catch (OutOfBufferException e) {
            // Incomplete packet: keep the fields read so far
        } finally {
            packet.release();
        }
        return this;
    }

    /**
     * Returns the string value of msg, or an empty string when it is null.
     *
     * @param msg
     * @return
     */
    private String checkString(Object msg) {
        if (msg != null) {
            return String.valueOf(msg);
        }
        return "";
    }

}
