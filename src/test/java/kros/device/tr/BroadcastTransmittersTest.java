/*
 * Starts an in-process gateway whose broadcast settings send every panel event to two fake
 * Sur-Gard stations, to a port with no listener yet and to a CSV file, then feeds events straight
 * into the envelope pipeline. Each fake station is a local server socket that splits the byte
 * stream at 0x14, queues each frame as text and answers 0x06. Tests take frames from the queues by
 * prefix, since a queue collects frames from every test. Delivery is also checked on the gateway's
 * side by polling DBCore holds for the processed flag. All three tests share the gateway, the
 * panel and the queues.
 */
package kros.device.tr;

import kros.gate.TestGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import kros.common.enums.ChannelType;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IHold;
import kros.common.primitives.Parameter;
import kros.common.server.toolbox.DBCore;
import kros.device.rc.pk.driver.RCUdpPK4Jupiter;
import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.tr.csv.driver.TRCsvWriter;
import kros.device.tr.surgard.driver.TRTcpSurgard;
import kros.device.tr.surgard.driver.TRTcpSurgardV4;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;
import kros.gate.factory.Broadcasts;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.factory.Receivers;
import kros.gate.factory.Transmitters;

/**
 * Трансляции событий приборов: conf/broadcast.properties задаёт трансляции на два
 * "пульта" (TcpSurgard и TcpSurgardV4), в CSV-файл и на пульт, который поднимается позже. Шлюз
 * поднимается как в KrosGate.main; TRCsvWriter бесплатным тарифом не разрешён, поэтому экземпляры
 * передатчиков передаются загрузчику Transmitters.start(ITransmitter) напрямую.
 */
public class BroadcastTransmittersTest {

    /**
     * Identity parameters of the single PK4 panel; ID6 0x1A2B appears as account 1A2B in every
     * expected frame.
     */
    private static final long ID6 = 0x1A2BL;
    private static final long SN6 = 0x3C4D5EL;

    /**
     * Frames received by the TcpSurgard station, the V4 station and the late station, in arrival
     * order.
     */
    private static final BlockingQueue<String> station = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> station4 = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> late = new LinkedBlockingQueue<>();
    /**
     * Reserved in setup but left with no listener until heldEventWaitsForStationThatIsDown binds
     * it.
     */
    private static int latePort;
    private static File csv;
    private static IDevice panel;

    @BeforeClass
    public static void startGateway() throws Exception {
        File tmp = TestGate.folder("tr-test");
        csv = new File(tmp, "events.csv");
        // Both station listeners are bound before the config is written, and they stay bound for
        // the whole run.
        int port = station(station, new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        int port4 = station(station4, new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        // Both sockets close at the end of this block, so latePort is free and connections to it
        // are refused until the late test binds it.
        try (ServerSocket u = new ServerSocket(0); ServerSocket l = new ServerSocket(0)) {
            latePort = l.getLocalPort();
            try (FileWriter w = new FileWriter(new File(tmp, "conf/kros.properties"))) {
                w.write("receiver.UdpPK4Jupiter.ports=" + u.getLocalPort() + "\nserver.broadcast.scan.period=200\n");
            }
        }
        // Sets up four broadcasts: the TcpSurgard and TcpSurgardV4 stations with period 3600, the
        // late TcpSurgard with no period, and the CSV writer. Backslashes in the path become
        // slashes because the properties format treats a backslash as an escape.
        try (FileWriter w = new FileWriter(new File(tmp, "conf/broadcast.properties"))) {
            w.write("broadcast.station.active.transmitter=TcpSurgard\n"
                    + "broadcast.station.context.connect.address=127.0.0.1\n"
                    + "broadcast.station.context.connect.port=" + port + "\n"
                    + "broadcast.station.context.options.period=3600\n"
                    + "broadcast.station4.active.transmitter=TcpSurgardV4\n"
                    + "broadcast.station4.context.connect.address=127.0.0.1\n"
                    + "broadcast.station4.context.connect.port=" + port4 + "\n"
                    + "broadcast.station4.context.options.period=3600\n"
                    + "broadcast.late.active.transmitter=TcpSurgard\n"
                    + "broadcast.late.context.connect.address=127.0.0.1\n"
                    + "broadcast.late.context.connect.port=" + latePort + "\n"
                    + "broadcast.csv.active.transmitter=CsvWriter\n"
                    + "broadcast.csv.context.filename=" + csv.getPath().replace("\\", "/") + "\n");
        }
        // как KrosGate.main, тариф - бесплатный
        TestGate.open(tmp);
        // The transmitters named in broadcast.properties are started before Broadcasts, and the
        // envelope pipeline is started last.
        Receivers.getInstance().load(new RCUdpPK4Jupiter());
        Transmitters.getInstance().start(new TRTcpSurgard());
        Transmitters.getInstance().start(new TRTcpSurgardV4());
        Transmitters.getInstance().start(new TRCsvWriter());
        Broadcasts.getInstance().start();
        Envelopes.getInstance().start();
        // прибор ПК4, как его заводит RCUdpPK4Jupiter при первом кадре
        panel = Devices.getInstance().create(ChannelType.PK4, new Parameter("id6", ID6), new Parameter("sn6", SN6),
                new Parameter("port", 0), new Parameter("protocol", "UDP"), new Parameter("keyCipher", GostKey256.DEFAULT_BYTES));
    }

    /** Событие прибора ставится в очередь трансляции и уходит кадром Sur-Gard на пульт, который отвечает ACK. */
    @Test
    public void panelEventIsHeldAndSentAsSurgardFrame() throws Exception {
        // ALARM with section 1 and sensor 5 becomes E130 with section 01 and zone 005.
        IEnvelope env = event(Event.ALARM, 1, 5, null);
        // TcpSurgard writes account 1A2B as four hex digits, while V4 pads it to eight, 00001A2B.
        assertEquals("5011 181A2BE13001005", frame(station, "5011 181A2BE130"));
        assertEquals("5011 1800001A2BE13001005", frame(station4, "5011 1800001A2BE130"));
        assertTrue("hold not marked done after ACK", waitProcessed(env, "station"));
    }

    /** CsvWriter пишет заголовок и по строке на каждое событие; тестовое событие уходит и на оба пульта. */
    @Test
    public void csvWriterWritesLinePerEvent() throws Exception {
        // An arming event with section 2 and user 7, then a periodic test with no section or
        // sensor.
        event(Event.AREA_ARMED_BY_USER, 2, 0, 7);
        event(Event.PERIODICAL_TEST, 0, 0, null);
        // Polls the file every 100 ms, for up to 10 s, until the later event, PERIODICAL_TEST, has
        // been written.
        long deadline = System.currentTimeMillis() + 10000;
        List<String> lines;
        do {
            Thread.sleep(100);
            lines = csv.exists() ? Files.readAllLines(csv.toPath()) : null;
        } while ((lines == null || !String.join("\n", lines).contains("PERIODICAL_TEST")) && System.currentTimeMillis() < deadline);
        assertNotNull(lines);
        assertEquals("time,address_point,user,operator,port,type,event,code,contact_id,message,value", lines.get(0));
        // Code 20401 maps to contact id R401 and 10602 to E602, by the rule that 1xxxx gives an E
        // code and 2xxxx an R code.
        assertEquals(1, lines.stream().filter(l -> l.contains(",GUARD,AREA_ARMED_BY_USER,20401,R401,")).count());
        assertEquals(1, lines.stream().filter(l -> l.contains(",TEST,PERIODICAL_TEST,10602,E602,")).count());
        // The header appears only once, even with several events in the file.
        assertEquals(1, lines.stream().filter(l -> l.startsWith("time,")).count());
        // период теста задан обоим пультам: первое тестовое событие прибора уходит на каждый
        assertNotNull(frame(station, "5011 181A2BE602"));
        assertNotNull(frame(station4, "5011 1800001A2BE602"));
    }

    /** Пульт недоступен: очередь трансляции не сбрасывается, событие уходит, когда пульт поднимается. */
    @Test
    public void heldEventWaitsForStationThatIsDown() throws Exception {
        // FIRE with section 3 and sensor 12, on the broadcast whose station is not listening yet.
        IEnvelope env = event(Event.FIRE, 3, 12, null);
        // Gives the late transmitter time to try and fail before checking that the hold is still
        // pending.
        Thread.sleep(1500);
        // waitProcessed spends a further 5 s here and must return false.
        assertFalse("hold dropped while the station is down", waitProcessed(env, "late"));
        // Binding the reserved port brings the late station up; the held event has to go out on a
        // later attempt.
        station(late, new ServerSocket(latePort, 50, InetAddress.getByName("127.0.0.1")));
        // Expected frame: account 1A2B, FIRE's contact id, section 03, zone 012.
        assertNotNull("held event not sent after the station came up", frame(late, "5011 181A2B" + Event.FIRE.getContactId() + "03012"));
        assertTrue(waitProcessed(env, "late"));
    }

    /**
     * Builds an envelope stamped now for the panel, taking the event type from the event, and sets
     * the user only when one is given. It hands the envelope to Envelopes and returns the same
     * object.
     */
    private static IEnvelope event(Event e, int section, int sensor, Object user) throws Exception {
        IEnvelope env = new Envelope().setTime(new Date()).setDevice(panel.getNumber()).setEvent(e)
                .setEventType(e.getType()).setSection(section).setSensor(sensor);
        if (user != null) {
            env.setUser(user);
        }
        Envelopes.getInstance().handle(env);
        return env;
    }

    private static String frame(BlockingQueue<String> q, String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Each poll waits only for the time left before the 10 s deadline. Frames with other
        // prefixes are dropped from the queue, and null is returned once the deadline passes.
        for (String f; (f = q.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (f.startsWith(prefix)) {
                return f;
            }
        }
        return null;
    }

    // Очередь трансляции хранит тот же конверт; ждём, пока его hold станет обработанным
    private static boolean waitProcessed(IEnvelope env, String broadcast) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            for (IHold h : DBCore.getHolds().values()) {
                // Matches by broadcast name, processed flag, event and sensor rather than by
                // envelope identity, and returns true on the first match; after 5 s it returns
                // false.
                if (broadcast.equals(h.getBroadcastName()) && h.isProcessed() && h.getData() instanceof IEnvelope
                        && ((IEnvelope) h.getData()).getEvent() == env.getEvent()
                        && ((IEnvelope) h.getData()).getSensor() == env.getSensor()) {
                    return true;
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    // "Пульт": читает кадры до 0x14, на каждый отвечает 0x06
    private static int station(BlockingQueue<String> frames, ServerSocket server) {
        // The accept loop runs until accept throws; each connection gets its own reading thread,
        // so several transmitters can stay connected at once.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket c = s; InputStream in = c.getInputStream()) {
                            ByteArrayOutputStream f = new ByteArrayOutputStream();
                            // The bytes up to 0x14 form one frame; the terminator itself is not
                            // kept.
                            for (int b; (b = in.read()) != -1; ) {
                                if (b == 0x14) {
                                    frames.add(new String(f.toByteArray(), StandardCharsets.US_ASCII));
                                    f.reset();
                                    // The reply byte goes out only after the frame has been
                                    // queued.
                                    c.getOutputStream().write(0x06);
                                } else {
                                    f.write(b);
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }).start();
                }
            } catch (Exception ex) {
            }
        });
        // A daemon thread, so the accept loop does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // Returns the bound port, which setup writes into the broadcast settings.
        return server.getLocalPort();
    }
}
