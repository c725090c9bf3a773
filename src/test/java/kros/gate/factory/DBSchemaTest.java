/*
 * Runs DB.check on a fresh HSQLDB database in a temporary work folder and checks the result both
 * through INFORMATION_SCHEMA and through the primitives' own SQL. snapshot stores columns, index
 * names and permission rows as sorted sets in a sorted map, so two snapshots can be compared with
 * equals. The first test looks for every column the code uses and checks that a second DB.check
 * changes nothing. The second saves each primitive with default values and reads it back with its
 * list method.
 */
package kros.gate.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kros.common.primitives.Address;
import kros.common.primitives.Location;
import kros.gate.primitives.AlarmArchive;
import kros.gate.primitives.Channel;
import kros.gate.primitives.ChannelParameter;
import kros.gate.primitives.DevicePhone;
import kros.gate.primitives.Extender;
import kros.gate.primitives.Facility;
import kros.gate.primitives.Hold;
import kros.gate.primitives.Section;
import kros.gate.primitives.Sensor;

/**
 * Схема /conf/db-schema.xml через DB.check на новой базе HSQLDB во временной рабочей папке.
 */
public class DBSchemaTest {

    // Таблицы и столбцы, которые читает и пишет SQL кода (kros.gate.primitives, DB, Devices, Envelope.construct)
    private static final String[][] USED = {
        {"license", "id", "name", "library", "time", "data", "license_address", "license_file", "license_generated",
            "license_activated", "license_expired", "id_cert"},
        {"channels", "id", "id_device", "type", "fault_status", "fault_status_time", "last_packet", "fault_timeout",
            "fault_link_timeout", "fault_message_period", "command_timeout", "flags"},
        {"channel_parameters", "id", "id_parent", "name", "type", "value", "description", "flags"},
        {"devices", "id", "number", "description", "imei", "link_status", "firmware_version", "type", "flags",
            "alarm_status", "fault_status", "guard_status", "alarm_status_time", "fault_status_time",
            "guard_status_time", "light_status", "box_open_time", "reserved_power_time", "chan_fault_time"},
        {"holds", "id", "time", "broadcast_name", "flags", "data"},
        {"sections", "id", "id_device", "id_facility", "index", "delay", "description", "flags", "alarm_status",
            "fault_status", "guard_status", "alarm_status_time", "fault_status_time", "guard_status_time"},
        {"sensors", "id", "id_device", "index", "type", "status", "delay", "section_index", "extender_index",
            "description", "flags"},
        {"extenders", "id", "id_device", "index", "section_index", "type", "description", "flags"},
        {"phones", "id", "id_parent", "phone_number", "sim_number", "description", "balance", "balance_limit", "ccid",
            "flags"},
        {"alarm_archive", "id", "abort_time", "start_time", "number_device", "user", "id_envelope", "flags"},
        {"permissions", "id", "name", "flags"},
        {"users", "id", "login", "password", "name", "time", "created", "updated", "id_role", "time_zone", "email",
            "uuid", "token", "flags"},
        {"users_permissions", "id_user", "id_permission"},
        {"envelopes", "id", "time", "received", "event_type", "event", "id_device", "section", "sensor", "extender",
            "source", "value", "user", "operator", "port", "device_condition", "flags"},
        {"facilities", "id", "number", "description", "remark", "type", "latitude", "longitude", "location_source",
            "address", "flags"},
    };

    /**
     * Work folder from DomainWorkFolder.open, handed back to DomainWorkFolder.close after the
     * class.
     */
    private static File tmp;

    @BeforeClass
    public static void setUpClass() throws Exception {
        tmp = DomainWorkFolder.open();
    }

    /** Содержимое базы: столбцы, индексы и строки справочника прав. */
    private static Map<String, Object> snapshot() throws Exception {
        Map<String, Object> m = new TreeMap<>();
        try (Statement st = DB.connect("test").createStatement()) {
            TreeSet<String> cols = new TreeSet<>();
            // Each column becomes "table.column type nullable" in lower case, so a change of type
            // or nullability also changes the snapshot.
            ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, IS_NULLABLE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'");
            while (rs.next()) {
                cols.add((rs.getString(1) + "." + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4)).toLowerCase());
            }
            m.put("columns", cols);
            TreeSet<String> idx = new TreeSet<>();
            // Index names are kept as returned, without lower-casing.
            rs = st.executeQuery("SELECT INDEX_NAME FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE TABLE_SCHEM = 'PUBLIC'");
            while (rs.next()) {
                idx.add(rs.getString(1));
            }
            m.put("indexes", idx);
            TreeSet<String> perms = new TreeSet<>();
            rs = st.executeQuery("SELECT id, name FROM permissions");
            while (rs.next()) {
                // Permission rows are stored as "id:name", for example "1:editDevice".
                perms.add(rs.getLong(1) + ":" + rs.getString(2));
            }
            m.put("permissions", perms);
        }
        return m;
    }

    @Test
    public void checkCreatesEveryTableAndSecondRunChangesNothing() throws Exception {
        Map<String, Object> first = snapshot();
        @SuppressWarnings("unchecked")
        TreeSet<String> cols = (TreeSet<String>) first.get("columns");
        for (String[] t : USED) {
            for (String c : Arrays.copyOfRange(t, 1, t.length)) {
                // The trailing space stops a short name from matching a longer one: "channels.id "
                // matches the id column but not id_device.
                String prefix = (t[0] + "." + c + " ").toLowerCase();
                assertTrue(prefix, cols.stream().anyMatch(s -> s.startsWith(prefix)));
            }
        }
        // Rendered in sorted-set order; the four rows must exist with exactly these ids and names.
        assertEquals("[1:editDevice, 2:editNetwork, 3:editUser, 4:updateServer]", first.get("permissions").toString());

        // A second run against the schema it already created; equal snapshots mean it added,
        // dropped and altered nothing and did not duplicate the permission rows.
        DB.check("/conf/db-schema.xml");
        assertEquals(first, snapshot());
    }

    /** Строки, записанные кодом примитивов со значениями по умолчанию, читаются их же list()/construct. */
    @Test
    public void primitivesRoundTripThroughTheirOwnSql() throws Exception {
        // Each record is saved with its default field values, so a default that breaks the
        // schema's types or null rules makes updateDB throw and fails the test.
        new Channel().updateDB();
        ((ChannelParameter) new ChannelParameter().setName("keyTemporary").set(null).setParentId(1)).updateDB();
        new Section().updateDB();
        new Sensor().updateDB();
        new Extender().updateDB();
        new DevicePhone().updateDB();
        new AlarmArchive().updateDB();
        new Hold().updateDB();
        // A facility with no location or address, saved before the placed one.
        Facility bare = new Facility();
        bare.updateDB();
        Facility placed = new Facility();
        Location loc = new Location();
        loc.setLatitude(55.75);
        loc.setLongitude(-37.5);
        placed.setLocation(loc);
        placed.setAddress(new Address("Москва, ул. Тверская, 1"));
        placed.updateDB();

        // One row each, since the database is fresh and the first test inserts no rows into these
        // tables.
        assertEquals(1, Channel.list().size());
        // A parameter saved with a null value reads back as null.
        assertEquals(null, ChannelParameter.list().get(0).get());
        assertEquals(1, Section.list().size());
        assertEquals(1, Sensor.list().size());
        assertEquals(1, Extender.list().size());
        assertEquals(1, DevicePhone.list().size());
        assertEquals(1, AlarmArchive.list().size());
        assertEquals(1, Hold.list().size());

        assertEquals(2, Facility.list().size());
        // List order puts the bare facility first and the placed one second, which matches the
        // save order.
        Facility a = Facility.list().get(0);
        Facility b = Facility.list().get(1);
        assertEquals(null, a.getLocation());
        assertEquals(null, a.getAddress());
        // A delta of 0 means the coordinates, including the negative longitude's sign, must come
        // back exactly.
        assertEquals(-37.5, b.getLocation().getLongitude(), 0);
        assertEquals(55.75, b.getLocation().getLatitude(), 0);
        // The address text must come back unchanged, Cyrillic characters included.
        assertEquals("Москва, ул. Тверская, 1", b.getAddress().getText());
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        // Closes the work folder opened in setUpClass.
        DomainWorkFolder.close(tmp);
    }
}
