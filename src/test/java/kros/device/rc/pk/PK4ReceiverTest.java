/*
 * These tests run one gateway in-process and act as a panel over loopback, sending PK4 frames with
 * PK5 content and reading the gateway's answers. startGateway writes receiver ports into the
 * properties, opens the gate, loads and starts the UDP and TCP receivers, and starts envelope
 * handling. Panel builds frames with the default key, sends them over UDP or TCP, and decodes each
 * gateway frame into a Reply holding its label, a ticket flag, acknowledged message ids and queued
 * commands. The static helpers fire, esop and area build payloads. deviceOf and waitEnvelope poll
 * channels and the test database for the result. All tests share the one gateway and database, so
 * each test uses its own id6.
 */
package kros.device.rc.pk;

import kros.gate.TestGate;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.GuardStatus;
import kros.common.enums.Protocol;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.CommandDescriptor;
import kros.core.root.Root;
import kros.device.rc.pk.driver.RCTcpPK4Jupiter;
import kros.device.rc.pk.driver.RCUdpPK4Jupiter;
import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.rc.pk.library.PK4PacketDescriptor;
import kros.device.rc.pk.library.PK4Protocol;
import kros.device.rc.pk.library.Toolbox;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.device.rc.pk.library.messages.parser.PK4DeviceMessageIdentParser;
import kros.device.rc.pk.library.messages.parser.PK4DeviceMessageParser;
import kros.device.rc.pk.library.packets.PK4CrcPacket;
import kros.device.rc.pk.library.packets.PK4RawPacket;
import kros.device.rc.pk.library.packets.PK4ReplacementControlPacket;
import kros.device.rc.pk.library.packets.out.PK4TemporaryKeyOutSubpacket;
import kros.device.rc.pk.library.pk5.PK5ResultMessage;
import kros.envelope.enums.Event;
import kros.gate.factory.DB;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.factory.NetFactory;
import kros.gate.factory.Receivers;
import kros.gate.factory.Watchdog;

/**
 * Приём кадров ПК4/ПК5 шлюзом (UDP и TCP) и отправка команд прибору.
 * Шлюз поднимается как в KrosGate.main, приёмники загружаются через Receivers.load(IReceiver),
 * тариф - бесплатный из Root.initTariff() (он допускает только ПК5).
 */
public class PK4ReceiverTest {

    /**
     * Both ports are set once in startGateway. Panel.write reads udpPort when it has no TCP
     * socket, and the TCP test connects to tcpPort.
     */
    private static int udpPort;
    private static int tcpPort;

    @BeforeClass
    public static void startGateway() throws Exception {
        File tmp = TestGate.folder("pk4-test");
        // Binding to port 0 gives a free port. Both sockets close at the end of the try, so the
        // gateway's receivers can bind those ports.
        try (DatagramSocket u = new DatagramSocket(0); ServerSocket t = new ServerSocket(0)) {
            udpPort = u.getLocalPort();
            tcpPort = t.getLocalPort();
        }
        // Only the TCP receiver is marked active here. The UDP receiver gets just its port.
        try (FileWriter w = new FileWriter(new File(tmp, "conf/kros.properties"))) {
            w.write("receiver.UdpPK4Jupiter.ports=" + udpPort + "\n"
                    + "receiver.TcpPK4Jupiter.ports=" + tcpPort + "\n"
                    + "receiver.TcpPK4Jupiter.active=true\n");
        }
        // как KrosGate.main, тариф - бесплатный
        TestGate.open(tmp);
        // Receivers are loaded before start() is called on the loader.
        Receivers.getInstance().load(new RCUdpPK4Jupiter());
        // TCP-драйвер бесплатным тарифом не разрешён: экземпляр передаётся загрузчику напрямую
        Receivers.getInstance().load(new RCTcpPK4Jupiter());
        Receivers.getInstance().start();
        Watchdog.getInstance();
        Envelopes.getInstance().start();
    }

    /** Кадр по UDP - квитанция с меткой, повтор с ней - подтверждение и конверт на приборе. */
    @Test
    public void udpFrameIsTicketedThenAckedAndStoredOnItsDevice() throws Exception {
        // The id6 values differ between tests because channels and devices stay in the shared
        // database. deviceOf finds the device by this value.
        long id6 = 0x0A0000000601L;
        try (Panel p = new Panel(id6, null)) {
            // The first frame carries an arbitrary label, 1111. The gateway answers with a ticket
            // record, a type-0 record whose status byte is 0, and echoes that label back.
            p.send(1111, fire(61));
            Reply ticket = p.await(5000);
            assertNotNull("no error ticket", ticket);
            assertTrue(ticket.ticket);
            assertEquals(1111, ticket.label);

            // The same message is sent again with the ticket's label, and this time it is expected
            // to be accepted.
            p.send(ticket.label, fire(61));
            Reply ack = p.awaitAck(5000);
            assertNotNull("no ack", ack);
            assertFalse(ack.ticket);
            // The acknowledged id is the message id given to fire, here 61.
            assertEquals(Arrays.asList(61L), ack.acks);

            long device = deviceOf(id6);
            assertTrue("no device for the panel", device >= 0);
            // waitEnvelope also checks section 2 and sensor 5, the values that fire puts into its
            // area parameter.
            assertTrue("no stored FIRE envelope on the device", waitEnvelope(device, Event.FIRE));
        }
    }

    /** Кадр с испорченной CRC отбрасывается без ответа и без прибора; целый кадр принимается. */
    @Test
    public void frameWithBrokenCrcIsDropped() throws Exception {
        long id6 = 0x0A0000000602L;
        try (Panel p = new Panel(id6, null)) {
            byte[] frame = p.frame(2222, fire(62));
            // The head and tail flag bytes are stripped and the body is unstuffed, so that a body
            // byte can be changed before stuffing is applied again.
            byte[] body = PK4Protocol.unstuffBytes(Arrays.copyOfRange(frame, 1, frame.length - 1));
            // Flipping the low bit of the last body byte breaks only the checksum. Re-stuffing and
            // re-adding the 0x7E head and 0x7F tail keep the framing valid.
            body[body.length - 1] ^= 1;
            byte[] broken = Toolbox.append(Toolbox.append(new byte[] { 0x7E }, PK4Protocol.stuffBytes(body)),
                    new byte[] { 0x7F });
            p.write(broken);
            // Within 2 seconds there is no answer, and no PK4 channel exists for this id6, so
            // deviceOf returns -1.
            assertNull("answer to a broken frame", p.await(2000));
            assertEquals(-1, deviceOf(id6));

            // The intact frame is sent after the broken one to show that the receiver still
            // answers.
            p.write(frame);
            Reply ticket = p.await(5000);
            assertNotNull("intact frame not answered", ticket);
            assertTrue(ticket.ticket);

            // потоки разбора отброшенных датаграмм не остаются в счёте потоков UDP
            for (int i = 0; i < 3000; i++) {
                p.write(new byte[] { 0x7E });
            }
            for (int i = 0; i < 100 && !NetFactory.getInstance().getUdpThreads().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(0, NetFactory.getInstance().getUdpThreads().size());
        }
    }

    /** По TCP кадр, записанный двумя частями, читается целиком; два кадра одной записью читаются оба. */
    @Test
    public void tcpFrameSplitAcrossTwoWritesIsRead() throws Exception {
        long id6 = 0x0A0000000701L;
        // With a TCP socket given, Panel opens no UDP socket, so writes and reads go over this
        // connection.
        try (Panel p = new Panel(id6, new Socket("127.0.0.1", tcpPort))) {
            p.send(3333, fire(71));
            Reply ticket = p.await(5000);
            assertNotNull("no error ticket", ticket);
            assertTrue(ticket.ticket);

            byte[] frame = p.frame(ticket.label, fire(71));
            // The frame is cut at half its length. The 1.5 second pause makes the halves arrive as
            // separate reads, so the receiver must keep the first half until the rest comes.
            p.write(Arrays.copyOf(frame, frame.length / 2));
            Thread.sleep(1500);
            p.write(Arrays.copyOfRange(frame, frame.length / 2, frame.length));
            Reply ack = p.awaitAck(5000);
            assertNotNull("split frame lost", ack);
            assertEquals(Arrays.asList(71L), ack.acks);
            assertTrue(waitEnvelope(deviceOf(id6), Event.FIRE));

            // два кадра одной записью: подтверждаются оба
            p.write(Toolbox.append(p.frame(ack.label, fire(72)), p.frame(ack.label, fire(73))));
            List<Long> acks = new ArrayList<>();
            for (Reply r; acks.size() < 2 && (r = p.awaitAck(5000)) != null; ) {
                acks.addAll(r.acks);
            }
            assertEquals(Arrays.asList(72L, 73L), acks);
        }
    }

    /**
     * Команда, поставленная в очередь прибора (как /query/device), уходит на прибор;
     * разделы прибор узнаёт из ответа на GetConfig, взятие раздела приходит событием.
     */
    @Test
    public void queuedCommandGoesOutWithNextExchange() throws Exception {
        long id6 = 0x0A0000001201L;
        try (Panel p = new Panel(id6, null)) {
            // A ticket and then an acknowledgement come first, so that the channel and device
            // exist before a command is queued.
            p.send(4444, fire(121));
            Reply r = p.await(5000);
            p.send(r.label, fire(121));
            r = p.awaitAck(5000);
            assertEquals(Arrays.asList(121L), r.acks);

            // /query/device?id=..&command=CMD:Arm&parameter=1 (без force)
            Devices.getInstance().get(deviceOf(id6)).getCommandsQueue()
                    .add(new CommandDescriptor(Command.Arm, "1" + ",safe"));

            // прибор подтверждает каждую команду и отвечает на GetConfig текстом конфигурации (код ЕСОП 3616)
            String config = "TD-TEST\n ZN1-1\n ZN2-2\n LM1-2\n LM2-2\n";
            List<Integer> codes = new ArrayList<>();
            // The exchange is given 40 seconds in all and stops as soon as code 1031 has been
            // seen.
            long end = System.currentTimeMillis() + 40000;
            while (!codes.contains(1031) && System.currentTimeMillis() < end) {
                r = p.await(1000);
                if (r == null) {
                    continue;
                }
                // Each command is an int pair of message id and code. It is confirmed with a
                // successful PK5ResultMessage carrying that id.
                for (int[] c : r.commands) {
                    codes.add(c[1]);
                    p.send(r.label, new PK5ResultMessage(true, c[0]).compile());
                    if (c[1] == 3616) {
                        // The message id 122 + codes.size() gives each config reply its own id.
                        // Parameter 770's size word counts its 4-byte header, as area's 10 is 4
                        // header bytes plus 6 data bytes.
                        p.send(r.label, esop(122 + codes.size(), 3616, 0, new ByteBuffer().putWord(770)
                                .putWord(config.length() + 5).putZString(config)));
                    }
                }
            }
            // сначала запросы GetConfig, GetCondition, GetBalance, затем взятие раздела 1 (1031 - "safe")
            assertEquals(Integer.valueOf(1031), codes.get(codes.size() - 1));
            assertTrue(codes.toString(), Arrays.asList(3616, 3618, 3891).containsAll(codes.subList(0, codes.size() - 1)));
            IDevice dev = Devices.getInstance().get(deviceOf(id6));
            // The type and the two sections come from the configuration text sent in the 3616
            // reply.
            assertEquals("TEST", dev.getType());
            assertEquals(2, dev.getSections().size());

            // событие взятия раздела 1 с пульта (код ЕСОП 1025, пользователь 254) - раздел под охраной
            p.send(r.label, esop(129, 1025, 0, area(1, 0, 254)));
            for (int i = 0; i < 50 && dev.getSectionByIndex(1).getGuardStatus() != GuardStatus.Guard; i++) {
                Thread.sleep(100);
            }
            assertEquals(GuardStatus.Guard, dev.getSectionByIndex(1).getGuardStatus());
        }
    }

    /** Кадр несёт версию протокола из описателя; подпакет временного ключа несёт байты ключа как есть. */
    @Test
    public void outPacketKeepsProtocolVersionAndKeyBytes() throws Exception {
        // The frame is baked with PROTOCOL_VERSION_2 and PROTO_PK5_OUT, and then taken apart the
        // way decode does, down to the decrypted packet's version.
        byte[] frame = PK4Protocol.bakeOutPacket(new PK4PacketDescriptor(1, 1, 1, PK4Protocol.PROTOCOL_VERSION_2, 5,
                PK4Protocol.PROTO_PK5_OUT, GostKey256.DEFAULT), new byte[] { 1, 2, 3 }).getData();
        PK4CrcPacket crc = PK4Protocol.extractCrcPacket(new PK4RawPacket(
                PK4Protocol.unstuffBytes(Arrays.copyOfRange(frame, 1, frame.length - 1))));
        assertEquals(PK4Protocol.PROTOCOL_VERSION_2, PK4Protocol.extractDecryptedPacket(
                PK4Protocol.extractSenderPacket(crc, 0, Protocol.UDP), GostKey256.DEFAULT).getVersion());

        byte[] key = new byte[32];
        key[5] = (byte) 0x98; // байта 0x98 нет в Windows-1251
        // The compiled subpacket has 4 bytes before the key, so bytes 4 to 35 must equal the
        // 32-byte key unchanged, including 0x98 at key index 5.
        assertArrayEquals(key, Arrays.copyOfRange(new PK4TemporaryKeyOutSubpacket(7, key).compile(), 4, 36));
    }

    /** Текст прибора об остатке на счёте: SIM-карта и время сообщения. */
    @Test
    public void balanceMessageKeepsSimAndTime() throws Exception {
        // From this text the parser must find the balance event, SIM number 2 from "SIM2" and the
        // time after the amount.
        PK4DeviceMessage m = PK4DeviceMessageParser.parse("\"Объект\" Остаток средств на счете SIM2,150.20р 2020/01/02,03:04:05");
        assertEquals(Event.LOW_BALANCE, m.getType());
        assertEquals(Integer.valueOf(2), m.getSimCard());
        assertEquals(PK4DeviceMessageIdentParser.DATE_FORMAT.parse("2020/01/02,03:04:05"), m.getTs());
    }

    // ------------------------------------------------------------------------

    /** Сообщение ПК5: код ЕСОП 81 статус 1 (пожар), раздел 2, шлейф 5. */
    private static byte[] fire(long id) {
        // Message ids passed to fire are also what the gateway returns in its acks.
        return esop(id, 81, 1, area(2, 5, 0));
    }

    /** Сообщение ПК5: длина, тип, ид, время, код ЕСОП, статус, параметры. */
    private static byte[] esop(long id, int code, int status, ByteBuffer params) {
        byte[] tlv = params.getBuffer();
        // The size word counts the whole record: 2 size bytes, 1 type, 4 id, 4 time, 2 code and 1
        // status make 14. With area's 10 bytes, fire's record is 24 bytes. The time is whole
        // seconds since the epoch.
        return new ByteBuffer().putWord(14 + tlv.length).putByte(2).putDWord(id).putDWord(System.currentTimeMillis() / 1000)
                .putWord(code).putByte(status).append(tlv).getBuffer();
    }

    /** Параметр 259: раздел, шлейф, расширитель, пользователь, устройство. */
    private static ByteBuffer area(int section, int zone, int user) {
        // Parameter 259 has a size of 10: 4 bytes of id and size, then six one-byte fields.
        return new ByteBuffer().putWord(259).putWord(10)
                .putByte(section).putByte(zone).putByte(0).putByte(user).putByte(0).putByte(0);
    }

    /**
     * This scans every channel for type PK4 whose "id6" parameter equals id6 as a Long. It returns
     * that channel's device id, or -1 when none matches.
     */
    private static long deviceOf(long id6) throws Exception {
        for (IChannel ch : DBCore.getChannels().values()) {
            if (ch.getType() == ChannelType.PK4 && Long.valueOf(id6).equals(ch.getParameter("id6"))) {
                return ch.getDeviceId();
            }
        }
        return -1;
    }

    /** Конверт события сохранён в таблице envelopes на приборе (раздел 2, шлейф 5). */
    private static boolean waitEnvelope(long device, Event event) throws Exception {
        // It polls up to 50 times at 100 ms. The first envelopes row of this event whose device
        // number matches decides the result: true only for section 2 and sensor 5.
        for (int i = 0; i < 50; i++) {
            try (ResultSet rs = DB.connect("test").createStatement().executeQuery(
                    "SELECT id_device, section, sensor FROM envelopes WHERE event = " + event.getCode())) {
                while (rs.next()) {
                    if (DBCore.getDevices().get(device).getNumber().equals(rs.getString(1))) {
                        return rs.getInt(2) == 2 && rs.getInt(3) == 5;
                    }
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * One decoded gateway frame. label is echoed back by the panel. ticket is set by a type-0
     * record with status 0. acks hold the ids of other type-0 records. commands hold pairs of
     * message id and command code from type-1 records.
     */
    private static class Reply {
        long label;
        boolean ticket;
        final List<Long> acks = new ArrayList<>();
        final List<int[]> commands = new ArrayList<>();
    }

    /** Прибор: кадры ПК4 с ПК5-содержимым, версия 0, ключ по умолчанию. */
    private static class Panel implements AutoCloseable {
        /**
         * pending holds received bytes not yet used as a frame. Over TCP it can hold part of a
         * frame or more than one frame.
         */
        private final long id6;
        private final Socket tcp;
        private final DatagramSocket udp;
        private byte[] pending = new byte[0];

        Panel(long id6, Socket tcp) throws Exception {
            this.id6 = id6;
            this.tcp = tcp;
            // Exactly one of tcp and udp is non-null, and write, await and close choose the path
            // by that.
            this.udp = tcp == null ? new DatagramSocket() : null;
            if (tcp != null) {
                // The 200 ms read timeout lets await return to its loop and check its deadline.
                tcp.setSoTimeout(200);
            } else {
                udp.setSoTimeout(200);
            }
        }

        /**
         * Frames use id6 for both ids, version 0, the given label, PROTO_PK5_IN and the default
         * key.
         */
        byte[] frame(long label, byte[] payload) throws Exception {
            return PK4Protocol.bakeOutPacket(new PK4PacketDescriptor(id6, id6, 1, 0, label,
                    PK4Protocol.PROTO_PK5_IN, GostKey256.DEFAULT), payload).getData();
        }

        void send(long label, byte[] payload) throws Exception {
            write(frame(label, payload));
        }

        void write(byte[] data) throws Exception {
            if (tcp != null) {
                tcp.getOutputStream().write(data);
                tcp.getOutputStream().flush();
            } else {
                udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), udpPort));
            }
        }

        /** Следующий кадр шлюза или null по таймауту. */
        Reply await(long ms) throws Exception {
            byte[] buf = new byte[8192];
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                // A whole frame is available once the tail bytes are found. It runs up to and
                // including index tail, and anything after it stays in pending for the next call.
                int tail = Toolbox.indexOf(pending, PK4Protocol.PACKET_TAIL_BYTES);
                if (tail >= 0) {
                    byte[] frame = Arrays.copyOf(pending, tail + 1);
                    pending = Arrays.copyOfRange(pending, tail + 1, pending.length);
                    return decode(frame);
                }
                try {
                    if (udp != null) {
                        DatagramPacket d = new DatagramPacket(buf, buf.length);
                        udp.receive(d);
                        // A UDP datagram replaces pending, so bytes left over from an earlier
                        // datagram are dropped.
                        pending = Arrays.copyOf(buf, d.getLength());
                    } else {
                        int k = tcp.getInputStream().read(buf);
                        // read returns -1 at end of stream, and Math.max turns that into an empty
                        // append.
                        pending = Toolbox.append(pending, Arrays.copyOf(buf, Math.max(k, 0)));
                    }
                } catch (SocketTimeoutException ex) {
                    // ждём дальше
                }
            }
            return null;
        }

        /** Первый кадр шлюза с подтверждением сообщения (кадры только с командами пропускаются). */
        Reply awaitAck(long ms) throws Exception {
            long end = System.currentTimeMillis() + ms;
            // The remaining time is worked out again for each call. Once it reaches zero, await
            // returns null without reading, which ends the loop.
            for (Reply r; (r = await(end - System.currentTimeMillis())) != null; ) {
                if (!r.acks.isEmpty() || r.ticket) {
                    return r;
                }
            }
            return null;
        }

        /**
         * Decoding undoes bakeOutPacket: drop the head and tail, unstuff, check the CRC, take the
         * sender packet, decrypt with the default key, then unwrap the replacement control packet.
         * Sender argument 0 and Protocol.UDP are used for TCP frames too.
         */
        private Reply decode(byte[] frame) throws Exception {
            PK4CrcPacket crc = PK4Protocol.extractCrcPacket(new PK4RawPacket(
                    PK4Protocol.unstuffBytes(Arrays.copyOfRange(frame, 1, frame.length - 1))));
            PK4ReplacementControlPacket rc = PK4Protocol.extractReplacementControlPacket(
                    PK4Protocol.extractDecryptedCrcPacket(PK4Protocol.extractDecryptedPacket(
                            PK4Protocol.extractSenderPacket(crc, 0, Protocol.UDP), GostKey256.DEFAULT)));
            assertEquals(PK4Protocol.PROTO_PK5_OUT, rc.getProtocolType());
            Reply r = new Reply();
            r.label = rc.getLabel();
            ByteBuffer b = new ByteBuffer(rc.getData());
            // Each record starts with a size word counted from its own start. setPos(start + size)
            // skips whatever fields were not read, so records of any type can follow one another.
            while (!b.isEod()) {
                int start = b.getPos();
                int size = b.getWord();
                int type = b.getByte();
                long id = b.getDWord() & 0xFFFFFFFFL;
                // The status byte is read only for type 0, because && stops at a false type check.
                // A type-0 record with a nonzero status counts as an ack.
                if (type == 0 && b.getByte() == 0) {
                    r.ticket = true;
                } else if (type == 0) {
                    r.acks.add(id);
                } else if (type == 1) {
                    r.commands.add(new int[] { (int) id, b.getWord() });
                }
                b.setPos(start + size);
            }
            return r;
        }

        @Override
        public void close() throws Exception {
            if (tcp != null) {
                tcp.close();
            } else {
                udp.close();
            }
        }
    }
}
