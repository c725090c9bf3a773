/*
 * Sends envelopes through Envelopes.handle for one device built in setUpClass and checks both
 * effects: the sensor and section objects change status, and a row appears in the envelopes table.
 * Processing runs asynchronously, so every check polls through await instead of asserting at once.
 * The device, section and sensor live in static fields that both tests share.
 */
package kros.gate.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kros.common.enums.GuardStatus;
import kros.common.enums.SensorStatus;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.server.toolbox.DBCore;
import kros.envelope.enums.Event;
import kros.envelope.primitives.Envelope;
import kros.gate.primitives.Device;

/**
 * Конверт, принятый Envelopes, проходит EventProcessor (состояние датчика и раздела) и сохраняется в envelopes.
 */
public class EnvelopesTest {

    /**
     * Device number that send puts into every envelope and that the SQL query filters on.
     */
    private static final String NUMBER = "ENV-1";
    private static ISection section;
    private static ISensor sensor;

    private static File tmp;

    /**
     * The device gets section index 1 and sensor index 3 bound to section 1, exactly the
     * addressing send uses, so each envelope reaches these two objects.
     */
    @BeforeClass
    public static void setUpClass() throws Exception {
        tmp = DomainWorkFolder.open();
        // LoadFactory is initialised on the fresh database before the device is created.
        LoadFactory.getInstance();

        Device dev = new Device();
        dev.setNumber(NUMBER);
        dev.signalUpdate();
        section = dev.addSection().setIndex(1);
        section.signalUpdate();
        sensor = dev.addSensor().setIndex(3).setSectionIndex(1);
        sensor.signalUpdate();
    }

    /**
     * The event type is taken from the event itself, so the stored event_type column must equal
     * e.getType().getCode().
     */
    private static void send(Event e) throws Exception {
        Envelopes.getInstance().handle(new Envelope().setDevice(NUMBER).setSection(1).setSensor(3)
                .setEvent(e).setEventType(e.getType()));
    }

    /**
     * Polls at most 100 times with 50 ms sleeps, about 5 s, then checks once more so a timeout
     * fails the assertion instead of passing silently.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void alarmSetsSensorAndIsStored() throws Exception {
        send(Event.ALARM);
        await(() -> sensor.getStatus() == SensorStatus.ALERT);

        // Filters by device number and event code; rs.next only proves at least one matching row,
        // and the event column is not asserted because the WHERE clause already fixes it.
        try (PreparedStatement ps = DB.connect("test").prepareStatement(
                "SELECT event_type, event, section, sensor FROM envelopes WHERE id_device = ? AND event = ?")) {
            ps.setString(1, NUMBER);
            ps.setInt(2, Event.ALARM.getCode());
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(Event.ALARM.getType().getCode(), rs.getInt(1));
            assertEquals(1, rs.getInt(3));
            assertEquals(3, rs.getInt(4));
        }
    }

    /**
     * Each await completes before the next send, so the three guard changes are observed in order:
     * armed, disarmed, then armed again by the rearm event.
     */
    @Test
    public void guardEventsArmAndDisarmSection() throws Exception {
        send(Event.AREA_ARMED_BY_USER);
        await(() -> section.getGuardStatus() == GuardStatus.Guard);
        send(Event.AREA_DISARMED);
        await(() -> section.getGuardStatus() == GuardStatus.NotGuard);
        send(Event.REARM_AFTER_ALARM);
        await(() -> section.getGuardStatus() == GuardStatus.Guard);
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        DomainWorkFolder.close(tmp);
    }
}
