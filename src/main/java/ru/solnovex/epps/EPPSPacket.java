/*
 * Encodes and decodes a packet made of a signature word, a DWord packet ID, an encrypt-mode byte,
 * a length word (or 0xFFFF plus a DWord length), the frames, and a CRC16 word. The header length
 * covers the header and frames but not the trailing CRC, and the CRC is computed over exactly
 * those length bytes. Three constructors parse a packet: from a buffer at its position, from an
 * array at an offset, or frame by frame from a stream; pack and write go the other way.
 * EPPSFrameFactory turns bytes into frame objects, which are kept in order in one list.
 */
package ru.solnovex.epps;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import ru.solnovex.epps.exceptions.CrcErrorException;
import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongFrameTypeException;
import ru.solnovex.epps.exceptions.WrongPacketSignatureException;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.interfaces.IEPPSLogger;
import ru.solnovex.epps.toolbox.CRC16;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSEncryptMode;
import ru.solnovex.epps.toolbox.EPPSFrameFactory;
import ru.solnovex.epps.toolbox.EPPSFrameType;

public class EPPSPacket implements IEPPSList {

    /**
     * Every parsing constructor rejects a packet whose first word differs from this value.
     */
    public static final int EPPS_PACKET_SIGNATURE = 0xF16A;
    protected int signature;
    protected long packetId;
    protected EPPSEncryptMode encryptMode;
    /**
     * Bytes of header plus frames, as read from the header or set by the last pack; the CRC word
     * is not counted.
     */
    protected int length;
    protected List<IEPPSFrame> frames;
    /**
     * Set only while parsing; pack computes its own CRC and leaves this field as it was.
     */
    protected int crc;
    /**
     * Milliseconds read waits for data; the stream constructor always runs with this default,
     * since the setter can only be called after construction.
     */
    protected int readTimeout = 500;
    protected int packedSize = 0;
    /**
     * Holds the whole packet as read by the stream constructor, or only the packed frames after
     * pack; the other constructors leave it null.
     */
    protected EPPSBuffer dataPacket;

    public EPPSPacket() {
        signature = EPPS_PACKET_SIGNATURE;
        // The current time in milliseconds is the default packet ID until setPacketId replaces it.
        packetId = System.currentTimeMillis();
        encryptMode = EPPSEncryptMode.ENCRYPT_MODE_NONE;
        length = 0;
        frames = new ArrayList<>();
        crc = 0;
        dataPacket = null;
    }

    public EPPSPacket(EPPSBuffer data) throws WrongPacketSignatureException, OutOfBufferException, CrcErrorException {
        this();

        // The start position of this packet in the shared buffer; the CRC range and the end of the
        // frame loop are both measured from it.
        int offset = data.getPos();
        signature = data.getWord();
        chechSignature(signature);
        packetId = data.getDWord();
        encryptMode = EPPSEncryptMode.getValue(data.getByte());
        length = data.getWord();
        // -1 is taken as the long-length marker that pack writes as 0xFFFF; the real length then
        // follows as a DWord.
        if (length == -1) {
            length = (int) data.getDWord();
        }
        // Rejects a length that is negative or that runs past the end of the backing array,
        // counted from offset.
        if (length < 0 || length > data.getBuffer().length - offset) {
            throw new OutOfBufferException("packet length " + length);
        }
        // The CRC is taken over the raw bytes before any frame is parsed.
        crc = CRC16.make(data.getBuffer(), offset, length);

        while (data.getPos() < offset + length) {
            try {
                frames.add(EPPSFrameFactory.unpack(data));
            } catch (WrongFrameTypeException | IOException | SAXException | ParserConfigurationException ex) {
                System.err.println(new Date().toString() + " [EPPSPacket(EPPSBuffer data)] EPPSFrameFactory.unpack");
                ex.printStackTrace(System.err);
                // TODO понять какой фрейм не удалось распаковать и попытаться его прочитать и пропустить
            }
        }
        // The CRC word follows the frames directly, and only its low 16 bits are compared.
        if (crc != (data.getWord() & 0xFFFF)) {
            throw new CrcErrorException();
        }
    }

    /**
     * Parses the same layout as the buffer constructor, but the start is given as an array offset
     * rather than a buffer position.
     */
    public EPPSPacket(byte[] packet, int offset) throws WrongPacketSignatureException, OutOfBufferException, CrcErrorException {
        this();

        EPPSBuffer data = new EPPSBuffer(packet, offset);
        signature = data.getWord();
        chechSignature(signature);
        packetId = data.getDWord();
        encryptMode = EPPSEncryptMode.getValue(data.getByte());
        length = data.getWord();
        if (length == -1) {
            length = (int) data.getDWord();
        }
        if (length < 0 || length > packet.length - offset) {
            throw new OutOfBufferException("packet length " + length);
        }
        crc = CRC16.make(packet, offset, length);

        while (data.getPos() < offset + length) {
            try {
                frames.add(EPPSFrameFactory.unpack(data));
            } catch (WrongFrameTypeException | IOException | SAXException | ParserConfigurationException ex) {
                System.err.println(new Date().toString() + " [EPPSPacket(byte[] packet, int offset)] EPPSFrameFactory.unpack");
                ex.printStackTrace(System.err);
                // TODO понять какой фрейм не удалось распаковать и попытаться его прочитать и пропустить
            }
        }
        if (crc != (data.getWord() & 0xFFFF)) {
            throw new CrcErrorException();
        }
    }

    /**
     * Reads only as many bytes as the header and frame lengths announce: 9 header bytes, 4 more
     * for a long length, then each frame in turn, then the 2 CRC bytes.
     */
    public EPPSPacket(InputStream in) throws IOException, WrongPacketSignatureException, OutOfBufferException, CrcErrorException {
        this();

        DataInputStream reader = new DataInputStream(in);

        dataPacket = new EPPSBuffer(read(reader, 9));
        signature = dataPacket.getWord();
        chechSignature(signature);
        packetId = dataPacket.getDWord();
        encryptMode = EPPSEncryptMode.getValue(dataPacket.getByte());
        length = dataPacket.getWord();
        if (length == -1) {
            dataPacket.append(read(reader, 4));
            length = (int) dataPacket.getDWord();
        }
        // The length must at least cover the header already read, which is 9 or 13 bytes.
        if (length < dataPacket.getPos()) {
            throw new OutOfBufferException("packet length " + length);
        }

        while (dataPacket.getPos() < length) {
            int pos = dataPacket.getPos();
            dataPacket.append(read(reader, 2));
            int len = dataPacket.getWord();

            if (len == -1) {
                dataPacket.append(read(reader, 4));
                len = (int) dataPacket.getDWord();
            }
            // A frame's length must cover its own length field (2 or 6 bytes) and must not reach
            // past the packet length.
            if (len < dataPacket.getPos() - pos || len > length - pos) {
                throw new OutOfBufferException("frame length " + len);
            }

            // Example: a frame at position 9 that declares 14 bytes has used 2, so 12 more are
            // read; rewinding to 9 lets the factory read the frame from its length word.
            dataPacket.append(read(reader, len - (dataPacket.getPos() - pos)));
            dataPacket.setPos(pos);
            try {
                frames.add(EPPSFrameFactory.unpack(dataPacket));
            } catch (WrongFrameTypeException | IOException | SAXException | ParserConfigurationException ex) {
                System.err.println(new Date().toString() + " [EPPSPacket(InputStream in)] EPPSFrameFactory.unpack");
                ex.printStackTrace(System.err);
                // TODO понять какой фрейм не удалось распаковать и попытаться его прочитать и пропустить
            }
        }

        // The CRC is taken only after all frames are read, because only then are length bytes in
        // the buffer, which starts at the packet's first byte.
        crc = CRC16.make(dataPacket.getBuffer(), 0, length);
        dataPacket.append(read(reader, 2));
        if (crc != (dataPacket.getWord() & 0xFFFF)) {
            throw new CrcErrorException();
        }
    }

    /**
     * Frames are packed first so the header length is known. Example: 100 bytes of frames give
     * 109; 65526 bytes give 65535, which switches to the long form and becomes 65539. The CRC over
     * header and frames is appended as the last word.
     */
    public byte[] pack() {
        dataPacket = new EPPSBuffer();
        for (IEPPSFrame f : frames) {
            dataPacket.append(f.pack());
        }

        EPPSBuffer packet = new EPPSBuffer().putWord(signature).putDWord(packetId).putByte(encryptMode.getCode());

        length = dataPacket.length() + 2 + 4 + 1 + 2;
        if (length >= 0xFFFF) {
            length += 4;
            packet.putWord(0xFFFF).putDWord(length);
        } else {
            packet.putWord(length);
        }

        packet.append(dataPacket);
        int crc = CRC16.make(packet.getBuffer(), 0, packet.length());
        packet.putWord(crc);

        return packet.getBuffer();
    }

    @Override
    public List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException {

        // Matches only top-level frames of exactly this type, in list order, and throws rather
        // than return an empty list.
        List<IEPPSFrame> list = new ArrayList<>();
        for (IEPPSFrame frame : frames) {
            if (frame.getType() == type) {
                list.add(frame);
            }
        }
        if (list.isEmpty()) {
            throw new FrameNotFoundException(type.name());
        }

        return list;
    }    

    /**
     * Packs again on every call, so frames appended since the last write are included.
     */
    public EPPSPacket write(OutputStream wr) throws IOException {
        DataOutputStream writer = new DataOutputStream(wr);
        writer.write(pack());

        return this;
    }

    /**
     * Frames go on the wire in the order they were appended.
     */
    public EPPSPacket append(IEPPSFrame frame) {
        frames.add(frame);

        return this;
    }

    public int getSignature() {
        return signature;
    }

    public EPPSPacket setSignature(int signature) {
        this.signature = signature;

        return this;
    }

    public long getPacketId() {
        return packetId;
    }

    public EPPSPacket setPacketId(long packetId) {
        this.packetId = packetId;

        return this;
    }   

    /**
     * Logs the header summary, then one line per frame; list frames are handed to EPPSFrameList
     * with the logger and 1, and a null logger logs nothing at this level.
     */
    public void toString(IEPPSLogger logger) {
        String s = "Packet signature " + String.format("%X", signature)
                + ", Packet ID " + packetId
                + ", Encrypt mode " + encryptMode.name()
                + ", Packet length " + length + " bytes"
                + ", Packet size " + frames.size() + " frames";
        if (logger != null) {
            logger.log(s);
        }
        for (IEPPSFrame f : frames) {
            if (f.getType() == EPPSFrameType.FRAME_TYPE_LIST) {
                ((EPPSFrameList) f).toString(logger, 1);
            } else {
                s = f.getType().name() + " " + f.toString();
                if (logger != null) {
                    logger.log(s);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Builds the same text as toString(logger), one newline per line, using the string
        // EPPSFrameList returns for list frames.
        String str = "";
        String s = "Packet signature " + String.format("%X", signature)
                + ", Packet ID " + packetId
                + ", Encrypt mode " + encryptMode.name()
                + ", Packet length " + length + " bytes"
                + ", Packet size " + frames.size() + " frames";
        str += s + "\n";
        for (IEPPSFrame f : frames) {
            if (f.getType() == EPPSFrameType.FRAME_TYPE_LIST) {
                str += ((EPPSFrameList) f).toString(null, 1);
            } else {
                s = f.getType().name() + " " + f.toString();
                str += s + "\n";
            }
        }

        return str;
    }

    @Override
    public List<IEPPSFrame> getFrames() {
        // Returns the packet's own list, so changes made through it change what pack writes.
        return frames;
    }

    @Override
    public boolean isEmpty() {
        return frames.isEmpty();
    }

    public EPPSBuffer getDataPacket() {
        // Null unless the stream constructor or pack has run.
        return dataPacket;
    }

    public void dump(IEPPSLogger log) {
        dataPacket.dump(log);
    }

    /**
     * @return byte dump
     */
    public String dump() {
        return dataPacket.dump();
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    private void chechSignature(int signature) throws WrongPacketSignatureException {
        if (signature != EPPS_PACKET_SIGNATURE) {
            // The message gives the rejected signature in decimal, not hex.
            throw new WrongPacketSignatureException(signature + "");
        }
    }   

    // Reads up to size bytes; at end of stream returns what was read so far,
    // throws SocketTimeoutException if no data arrives within readTimeout
    private byte[] read(DataInputStream reader, int size) throws IOException {
        // Caps each read at 8192 bytes; a size of zero or less returns an empty array because the
        // loop never runs.
        int chunkSize = Math.max(0, Math.min(size, 8192));
        ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int offset = 0;
        int len;
        long stamp = System.currentTimeMillis();
        while (offset < size) {
            len = reader.read(chunk, 0, Math.min(chunk.length, size - offset));
            if (len < 0) {
                // At end of stream a partial result returns at once; with nothing read, the loop
                // retries until readTimeout has passed, then returns an empty array.
                if ((offset > 0) || (System.currentTimeMillis() - stamp >= readTimeout)) {
                    return data.toByteArray();
                }
                //TODO - read error exception
            } else {
                if (len > 0) {
                    data.write(chunk, 0, len);
                    offset += len;
                    // Each arrival restarts the timer, so readTimeout bounds the gap between
                    // chunks, not the whole read.
                    stamp = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - stamp >= readTimeout) {
                        throw new SocketTimeoutException();
                    }
                }
            }
        }

        return data.toByteArray();
    }
}
