/*
 * Starts one in-process gateway on free ports with the hex-account and decimal-account Sur-Gard
 * TCP receivers, then drives it through plain sockets and checks the devices and envelopes the
 * gateway stores. Each frame is sent as ASCII ending in byte 0x14, and send reads one reply byte,
 * where 6 is the acknowledgement. Both tests share the gateway. Devices are found by their CID
 * "oid" parameter and envelopes by device number and event, and both lookups poll because
 * envelopes are processed after the ACK has gone out.
 */
package kros.device.rc.surgard;

import kros.gate.TestGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kros.common.enums.ChannelType;
import kros.common.interfaces.IDevice;
import kros.common.server.toolbox.DBCore;
import kros.core.root.Root;
import kros.device.rc.surgard.driver.RCTcpSurgard;
import kros.device.rc.surgard.driver.RCTcpSurgardDecID;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;
import kros.gate.factory.Envelopes;
import kros.gate.factory.Receivers;

/**
 * Приём кадров Sur-Gard (Contact ID) по TCP. Шлюз поднимается как в KrosGate.main,
 * тариф - бесплатный из Root.initTariff(); он не разрешает RCTcpSurgard / RCTcpSurgardDecID,
 * поэтому экземпляры драйверов передаются загрузчику Receivers.load(IReceiver) напрямую.
 */
public class SurgardReceiverTest {

    /**
     * Port of the receiver that reads the account number as hex; decPort below is the one that
     * reads it as decimal.
     */
    private static int hexPort;
    private static int decPort;

    @BeforeClass
    public static void startGateway() throws Exception {
        File tmp = TestGate.folder("surgard-test");
        // The three sockets are open at once, so their ports are distinct. They close before the
        // gateway binds them, so the numbers only end up in kros.properties, and the UDP PK4
        // receiver also gets its own free port.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0); ServerSocket u = new ServerSocket(0)) {
            hexPort = a.getLocalPort();
            decPort = b.getLocalPort();
            try (FileWriter w = new FileWriter(new File(tmp, "conf/kros.properties"))) {
                w.write("receiver.UdpPK4Jupiter.ports=" + u.getLocalPort() + "\n"
                        + "receiver.TcpSurgard.ports=" + hexPort + "\nreceiver.TcpSurgard.active=true\n"
                        + "receiver.TcpSurgardDecID.ports=" + decPort + "\nreceiver.TcpSurgardDecID.active=true\n");
            }
        }
        // как KrosGate.main, тариф - бесплатный
        TestGate.open(tmp);
        Receivers.getInstance().load(new RCTcpSurgard());
        Receivers.getInstance().load(new RCTcpSurgardDecID());
        // Receivers start before the envelope pipeline, and both run before any test opens a
        // socket.
        Receivers.getInstance().start();
        Envelopes.getInstance().start();
    }

    /** Два кадра одного объекта - два ACK, один прибор с одним датчиком зоны, два конверта ALARM (E130) на нём. */
    @Test
    public void framesOfOneAccountAreAckedAndLandOnOneDevice() throws Exception {
        try (Socket s = new Socket("127.0.0.1", hexPort)) {
            // The same frame is sent twice on one connection: account 1A2B, E130, section 01, zone
            // 005, as the asserts below expect.
            assertEquals(6, send(s, "5011 181A2BE13001005\u0014"));
            assertEquals(6, send(s, "5011 181A2BE13001005\u0014"));
        }
        // On the hex port, account 1A2B is stored as oid 0x1A2B = 6699.
        List<IDevice> devs = devicesWithOid(0x1A2BL);
        assertEquals("one device per account", 1, devs.size());
        List<IEnvelope> envs = waitEnvelopes(devs.get(0), Event.ALARM, 2);
        assertEquals(2, envs.size());
        for (IEnvelope e : envs) {
            assertEquals(1, e.getSection());
            assertEquals(5, e.getSensor());
            // The envelope records the TCP port that received the frame.
            assertEquals(hexPort, e.getPort());
        }
        // датчик зоны 5 заводится один раз, с её номером
        assertEquals(1, devs.get(0).getSensors().size());
        // Sensors are keyed by zone number, so the second frame reuses zone 5 instead of adding a
        // sensor.
        assertEquals(5, devs.get(0).getSensorByIndex(5).getIndex());
    }

    /**
     * Кадр с чужим протоколом не подтверждается, соединение остаётся; тестовый кадр подтверждается и
     * отмечает связь у приборов этого порта; в DecID номер объекта десятичный, R - восстановление,
     * а события постановки (GUARD) кладут зону в пользователя.
     */
    @Test
    public void malformedFramePingAndDecimalAccount() throws Exception {
        try (Socket s = new Socket("127.0.0.1", hexPort)) {
            // Creates device 0777 on this port first, so that the later test frame has a device
            // whose link time can change.
            assertEquals(6, send(s, "5011 180777E13002003\u0014"));
            IDevice dev = devicesWithOid(0x777L).get(0);
            // Back-dated to 1000 ms after the epoch, so any later link mark shows up as a larger
            // time.
            dev.getChannel(ChannelType.CID).setLastPacketTime(new Date(1000));

            // Written directly instead of through send, because no reply is expected; "17" in
            // place of "18" marks the frame as another protocol.
            s.getOutputStream().write("5011 17ABCDE13001001\u0014".getBytes(StandardCharsets.US_ASCII));
            s.setSoTimeout(500);
            try {
                // Any byte read within 500 ms fails the test; only the timeout is expected.
                fail("ACK for a wrong protocol: " + s.getInputStream().read());
            } catch (SocketTimeoutException expected) {
            }
            s.setSoTimeout(5000);
            // An ACK for the test frame on the same socket shows that the rejected frame did not
            // close the connection.
            assertEquals(6, send(s, "1011           @    \u0014"));
            long deadline = System.currentTimeMillis() + 5000;
            // Polls every 50 ms, for up to 5 s, until the link time moves off 1000.
            while (dev.getChannel(ChannelType.CID).getLastPacketTime().getTime() == 1000 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue("ping did not mark the device", dev.getChannel(ChannelType.CID).getLastPacketTime().getTime() > 1000);
        }
        // The rejected frame must not have created a device for its account.
        assertTrue(devicesWithOid(0xABCDL).isEmpty());

        try (Socket s = new Socket("127.0.0.1", decPort)) {
            // On the decimal port, account 12345 is read as 12345, not as hex; R130 with zone 007,
            // then R401 with section 02 and 009.
            assertEquals(6, send(s, "5011 1812345R13001007\u0014"));
            assertEquals(6, send(s, "5011 1812345R40102009\u0014"));
        }
        IDevice dec = devicesWithOid(12345L).get(0);
        assertEquals(7, waitEnvelopes(dec, Event.ZONE_RESTORE, 1).get(0).getSensor());
        IEnvelope arm = waitEnvelopes(dec, Event.AREA_ARMED_BY_USER, 1).get(0);
        assertEquals(2, arm.getSection());
        // For the arming event the last three digits go to the user (9), not to the sensor.
        assertEquals(9, arm.getUser());
    }

    /**
     * Returns the first reply byte, or -1 if the gateway closed the socket; throws
     * SocketTimeoutException if no reply comes within 5 s.
     */
    private static int send(Socket s, String frame) throws Exception {
        s.getOutputStream().write(frame.getBytes(StandardCharsets.US_ASCII));
        s.setSoTimeout(5000);
        InputStream in = s.getInputStream();
        return in.read();
    }

    private static List<IDevice> devicesWithOid(long oid) throws Exception {
        List<IDevice> list = new ArrayList<>();
        for (IDevice d : DBCore.getDevices().values()) {
            try {
                // Long.valueOf(...).equals matches only a Long parameter value; devices whose CID
                // lookup throws are skipped by the empty catch.
                if (Long.valueOf(oid).equals(d.getChannel(ChannelType.CID).getParameter("oid"))) {
                    list.add(d);
                }
            } catch (Exception ex) {
            }
        }
        return list;
    }

    // Конверты события на приборе: приёмник кладёт в конверт номер прибора (dev.getNumber())
    private static List<IEnvelope> waitEnvelopes(IDevice dev, Event event, int count) throws Exception {
        List<IEnvelope> list = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 5000;
        do {
            // Cleared on each pass, so the count reflects the current store instead of piling up
            // earlier matches.
            list.clear();
            for (IEnvelope e : DBCore.getEnvelopes().values()) {
                if (e.getEvent() == event && dev.getNumber().equals(e.getDevice())) {
                    list.add(e);
                }
            }
            Thread.sleep(50);
        } while (list.size() < count && System.currentTimeMillis() < deadline);
        return list;
    }
}
