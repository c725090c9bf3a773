/*
 * Decodes one frame from an EPPSBuffer. It reads the header's length and type words, checks them,
 * and hands the buffer to the frame class for that type. It then moves the buffer position to the
 * end of the frame. The length counts from the frame start and includes the header. List and
 * parameter frames get an absolute end offset, payload-carrying frames get their payload size, and
 * the rest get only the buffer.
 */
package ru.solnovex.epps.toolbox;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongFrameTypeException;
import ru.solnovex.epps.frames.EPPSFrameBackground;
import ru.solnovex.epps.frames.EPPSFrameBinary;
import ru.solnovex.epps.frames.EPPSFrameColor;
import ru.solnovex.epps.frames.EPPSFrameIdent;
import ru.solnovex.epps.frames.EPPSFrameImageData;
import ru.solnovex.epps.frames.EPPSFrameImageName;
import ru.solnovex.epps.frames.EPPSFrameIndex;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.frames.EPPSFrameLocation;
import ru.solnovex.epps.frames.EPPSFrameMessage;
import ru.solnovex.epps.frames.EPPSFrameMsgText;
import ru.solnovex.epps.frames.EPPSFrameObject;
import ru.solnovex.epps.frames.EPPSFrameOrigin;
import ru.solnovex.epps.frames.EPPSFrameParameter;
import ru.solnovex.epps.frames.EPPSFrameReceived;
import ru.solnovex.epps.frames.EPPSFrameResult;
import ru.solnovex.epps.frames.EPPSFrameSensorsStatus;
import ru.solnovex.epps.frames.EPPSFrameSource;
import ru.solnovex.epps.frames.EPPSFrameStatus;
import ru.solnovex.epps.frames.EPPSFrameValue;
import ru.solnovex.epps.interfaces.IEPPSFrame;

public class EPPSFrameFactory {

    public static IEPPSFrame unpack(EPPSBuffer p) throws OutOfBufferException, WrongFrameTypeException, IOException, SAXException, ParserConfigurationException {
        IEPPSFrame frame;
        // Frame start offset: the base for both the header size and the final repositioning.
        int pos = p.getPos();
        int len = p.getWord();
        // extended length follows as a double word
        if (len == -1) len = (int) p.getDWord();
        // The type word follows the length (or extended length). An unrecognised code makes
        // getValue return null, which is rejected here.
        EPPSFrameType type = EPPSFrameType.getValue(p.getWord());
        if (type == null) throw new WrongFrameTypeException("null");
        // x is the number of header bytes consumed. For example, with len 10 and a 4-byte header,
        // len - x gives 6 payload bytes.
        int x = p.getPos() - pos;
        // Rejects a length too short to cover its own header. It also rejects a length whose sum
        // with pos wraps around int, such as a large double word cast to a negative int.
        if (len < x || pos + len < pos) throw new WrongFrameTypeException(type.toString());
        switch (type) {
            case FRAME_TYPE_RESULT:
                frame = new EPPSFrameResult(p);
                break;
            case FRAME_TYPE_LIST:
                // List and parameter frames receive the absolute end offset pos + len rather than
                // a byte count.
                frame = new EPPSFrameList(p, pos + len);
                break;
            case FRAME_TYPE_MESSAGE:
                frame = new EPPSFrameMessage(p);
                break;
            case FRAME_TYPE_ORIGIN:
                frame = new EPPSFrameOrigin(p);
                break;
            case FRAME_TYPE_LOCATION:
                frame = new EPPSFrameLocation(p);
                break;
            case FRAME_TYPE_VALUE:
                // Payload-carrying frames receive only the bytes after the header, len - x.
                frame = new EPPSFrameValue(p, len - x);
                break;
            case FRAME_TYPE_SOURCE:
                frame = new EPPSFrameSource(p, len - x);
                break;
            case FRAME_TYPE_RECEIVED:
                frame = new EPPSFrameReceived(p);
                break;
            case FRAME_TYPE_MSGTEXT:
                frame = new EPPSFrameMsgText(p, len - x);
                break;
            case FRAME_TYPE_COLOR:
                frame = new EPPSFrameColor(p);
                break;
            case FRAME_TYPE_BACKGROUND:
                frame = new EPPSFrameBackground(p);
                break;
            case FRAME_TYPE_IMAGE_NAME:
                frame = new EPPSFrameImageName(p, len - x);
                break;
            case FRAME_TYPE_IMAGE_DATA:
                frame = new EPPSFrameImageData(p, len - x);
                break;
            case FRAME_TYPE_STATUS:
                frame = new EPPSFrameStatus(p);
                break;
            case FRAME_TYPE_PARAMETER:
                frame = new EPPSFrameParameter(p, pos + len);
                break;
            case FRAME_TYPE_OBJECT:
                frame = new EPPSFrameObject(p, len - x);
                break;
            case FRAME_TYPE_SENSORS_STATUS:
                frame = new EPPSFrameSensorsStatus(p, len - x);
                break;
            case FRAME_TYPE_BINARY:
                frame = new EPPSFrameBinary(p, len - x);
                break;
            case FRAME_TYPE_INDEX:
                frame = new EPPSFrameIndex(p, len - x);
                break;
            case FRAME_TYPE_IDENT:
                frame = new EPPSFrameIdent(p, len - x);
                break;
            // Reached for FRAME_TYPE_UNKNOWN (code 65535), which getValue can return but which has
            // no frame class.
            default:
                throw new WrongFrameTypeException(type.toString());
        }
        // Always jumps to the declared frame end, whatever the constructor consumed. Trailing
        // unread bytes are skipped, and the next unpack call starts at the next frame.
        p.setPos(pos + len);
        return frame;
    }
}
