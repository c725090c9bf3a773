/*
 * Packs an EPPS packet of five frames, reads it back from a byte array at an offset and from a
 * stream, and requires identical bytes on repacking plus correct field values in selected frames.
 * The binary frame's payload is larger than 0xFFFF bytes, so the long length form is exercised. A
 * flipped payload bit must raise CrcErrorException in both readers, and a packet one byte short
 * must raise OutOfBufferException. Counter is a minimal object that the OBJECT frame packs and
 * restores.
 */
package ru.solnovex.epps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;

import ru.solnovex.epps.exceptions.CrcErrorException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.frames.EPPSFrameBinary;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.frames.EPPSFrameMessage;
import ru.solnovex.epps.frames.EPPSFrameObject;
import ru.solnovex.epps.frames.EPPSFrameOrigin;
import ru.solnovex.epps.frames.EPPSFrameParameter;
import ru.solnovex.epps.frames.EPPSFrameValue;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSCommand;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * Пакет ЕППС из нескольких фреймов упаковывается и читается обратно; повреждённый пакет отвергается.
 */
public class EPPSPacketTest {

    /** Объект для фрейма OBJECT: имя и счётчик */
    static class Counter implements IEPPSObject {
        /**
         * Filled by apply when the OBJECT frame is read back.
         */
        String name;
        long count;

        Counter(String name, long count) {
            this.name = name;
            this.count = count;
        }

        /**
         * Writes the name, then the count as a DWord; apply must read in the same order.
         */
        public EPPSBuffer pack(TimeZone timeZone) {
            return new EPPSBuffer().putString(name).putDWord(count);
        }

        /**
         * Returns false instead of throwing when the buffer runs out before both fields are read.
         */
        public boolean apply(UUID deviceID, long originID, TimeZone timeZone, EPPSBuffer buffer) {
            try {
                name = buffer.getString();
                count = buffer.getDWord();
                return true;
            } catch (OutOfBufferException e) {
                return false;
            }
        }

        /**
         * Accepts without reading anything and leaves the fields unchanged.
         */
        public boolean apply(UUID deviceID, long originID, TimeZone timeZone) {
            return true;
        }

        public EPPSObjectType type() {
            return EPPSObjectType.USER;
        }

        public String ident() {
            return name;
        }
    }

    private static byte[] packet() {
        // 70000 exceeds 0xFFFF, pushing both the frame length and the packet length into the long
        // form.
        byte[] big = new byte[70000]; // длины фрейма и пакета >= 0xFFFF: запись 0xFFFF + DWord
        for (int i = 0; i < big.length; i++) {
            // i * 31 truncated to a byte gives a varying pattern, so bytes read from a wrong
            // position would not compare equal.
            big[i] = (byte) (i * 31);
        }
        // 0xF0000001 has the top bit set, so the id must travel as an unsigned 32-bit value;
        // 3000000000 in Counter exceeds Integer.MAX_VALUE for the same reason, and 65534 sits next
        // to the 16-bit maximum.
        return new EPPSPacket().setPacketId(0xF0000001L)
                .append(new EPPSFrameMessage().setMessageId(7).setTime(new Date(1700000000000L))
                        .setCode(EPPSCommand.CMD_ARM.ordinal()))
                .append(new EPPSFrameOrigin().setOriginId(5).setObjectId("object-1").setDeviceId("dev")
                        .setGroupNumber(2).setPointNumber(65534).setUserId("").setSourceId("src"))
                .append(new EPPSFrameList().append(new EPPSFrameValue().setValue("ok"))
                        .append(new EPPSFrameParameter().setParamName("t").setParamType('D').setParamValue(-1.25)))
                .append(new EPPSFrameBinary().setDataType(EPPSObjectType.IMAGE).setIdent("img").setData(big))
                .append(new EPPSFrameObject(new Counter("admin", 3000000000L), TimeZone.getDefault()))
                .pack();
    }

    @Test
    public void packetOfSeveralFramesReadsBackEqual() throws Exception {
        byte[] bytes = packet();
        // пакет не с начала массива, и тот же пакет из потока
        byte[] shifted = new byte[bytes.length + 64];
        // Copies the packet to offset 64 so the offset constructor must honour its start index.
        System.arraycopy(bytes, 0, shifted, 64, bytes.length);
        EPPSPacket[] reads = {new EPPSPacket(shifted, 64), new EPPSPacket(new ByteArrayInputStream(bytes))};

        for (EPPSPacket read : reads) {
            assertEquals(0xF0000001L, read.getPacketId());
            // Five top-level frames were appended; the two frames inside the list are not counted
            // here.
            assertEquals(5, read.getFrames().size());
            // Repacking must reproduce the original bytes exactly, so every field survives the
            // round trip unchanged.
            assertArrayEquals(bytes, read.pack());

            EPPSFrameList list = (EPPSFrameList) read.getFrames(EPPSFrameType.FRAME_TYPE_LIST).get(0);
            // -1.25 is exact in binary floating point, so exact equality is valid.
            assertEquals(-1.25, ((EPPSFrameParameter) list.getFrames().get(1)).getParamValue());
            EPPSFrameOrigin origin = (EPPSFrameOrigin) read.getFrames(EPPSFrameType.FRAME_TYPE_ORIGIN).get(0);
            assertEquals("object-1", origin.getObjectId());
            assertEquals(65534, origin.getPointNumber());

            EPPSFrameObject object = (EPPSFrameObject) read.getFrames(EPPSFrameType.FRAME_TYPE_OBJECT).get(0);
            Counter target = new Counter("", 0);
            // apply must succeed and copy the packed name and count into a fresh Counter.
            assertTrue(object.apply(target, UUID.randomUUID(), 5, TimeZone.getDefault()));
            assertEquals("admin", target.name);
            assertEquals(3000000000L, target.count);
        }
    }

    @Test
    public void damagedPacketIsRefusedByCrc() throws Exception {
        byte[] bytes = packet();
        // Flips the lowest bit of one byte, changing data but neither length, so only the CRC
        // check can catch it.
        bytes[40] ^= 0x01; // байт внутри фрейма Origin, длины не затронуты
        try {
            new EPPSPacket(bytes, 0);
            fail("damaged packet accepted");
        } catch (CrcErrorException expected) {
        }
        try {
            new EPPSPacket(new ByteArrayInputStream(bytes));
            fail("damaged packet accepted from stream");
        } catch (CrcErrorException expected) {
        }
        // неповреждённый пакет без последнего байта CRC тоже не принимается
        byte[] cut = Arrays.copyOf(packet(), bytes.length - 1);
        try {
            new EPPSPacket(cut, 0);
            fail("truncated packet accepted");
        } catch (OutOfBufferException expected) {
        }
    }
}
