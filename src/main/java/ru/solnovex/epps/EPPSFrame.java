/*
 * Base frame that stores a length and a frame type, and gives subclasses pack(data), which puts a
 * length word (or a 0xFFFF marker and a DWord length) and then the type code word in front of
 * their payload. The no-argument pack throws, so every concrete frame must override it and build
 * its bytes through pack(data). As a list, a plain frame has no children: getFrames() returns a
 * new empty list and getFrames(type) always throws, yet isEmpty reports false.
 */
package ru.solnovex.epps;

import java.util.ArrayList;
import java.util.List;

import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

public class EPPSFrame implements IEPPSFrame, IEPPSList {

    protected long length = 0;
    protected EPPSFrameType type = EPPSFrameType.FRAME_TYPE_UNKNOWN;    

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public IEPPSFrame setLength(long length) {
        this.length = length;
        return this;
    }

    @Override
    public EPPSFrameType getType() {
        return type;
    }

    @Override
    public IEPPSFrame setType(EPPSFrameType type) {
        this.type = type;
        return this;
    }

    /**
     * Side effect: the length field is overwritten with the total size written, header included.
     */
    protected EPPSBuffer pack(EPPSBuffer data) {
        EPPSBuffer packet = new EPPSBuffer();

        // Lengths of 0xFFFF and above are written as a 0xFFFF marker followed by a DWord length
        length = data.length() + 2 + 2;
        // Example: a 10-byte payload gives 14, written as one word; a 65531-byte payload gives
        // 65535, which takes the long form and becomes 65539 to count the extra DWord.
        if (length >= 0xFFFF) {
            length = length + 4;
            packet.putWord(0xFFFF).putDWord(length);
        } else {
            packet.putWord((int) length);
        }

        packet.putWord(type.getCode());

        packet.append(data);

        return packet;
    }

    @Override
    public EPPSBuffer pack() {
        throw new UnsupportedOperationException("Base class method called");
    }

    @Override
    public List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException {
        throw new FrameNotFoundException(type.name());
    }    

    @Override
    public List<IEPPSFrame> getFrames() {
        return new ArrayList<>();
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

}
