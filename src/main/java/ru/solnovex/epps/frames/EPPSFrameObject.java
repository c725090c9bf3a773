package ru.solnovex.epps.frames;

import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * Frame carrying a packed {@link IEPPSObject} (FRAME_TYPE_OBJECT).
 * <table>
 * <tr><td>Word</td><td>object type ({@link EPPSObjectType} ordinal)</td></tr>
 * <tr><td>String</td><td>object identifier</td></tr>
 * <tr><td>bytes</td><td>object data, output of {@link IEPPSObject#pack(TimeZone)}, to the end of frame</td></tr>
 * </table>
 * Same head as the Binary and Ident frames. The library has no registry of object
 * implementations, so the receiver supplies the target object to {@link #apply}.
 */
public class EPPSFrameObject extends EPPSFrame {
	protected EPPSObjectType objectType;
	protected String ident;
	protected byte[] data;

	/**
	 * Empty object frame.
	 */
	public EPPSFrameObject() {
		type = EPPSFrameType.FRAME_TYPE_OBJECT;
		objectType = EPPSObjectType.UNDEFINED;
		ident = "";
		data = new byte[0];
	}

	/**
	 * Frame for the object, packed with the given time zone.
	 */
	public EPPSFrameObject(IEPPSObject object, TimeZone timeZone) {
		this();
		objectType = object.type();
		ident = object.ident();
		data = object.pack(timeZone).getBuffer();
	}

	/**
	 * Reads the frame payload of the given length from the buffer.
	 */
	public EPPSFrameObject(EPPSBuffer packet, int len) throws OutOfBufferException {
		this();
		int pos = packet.getPos();
		objectType = EPPSObjectType.values()[packet.getWord()];
		ident = packet.getString();
		data = packet.getBytes(len - (packet.getPos() - pos));
	}

	public EPPSObjectType getObjectType() {
		return objectType;
	}

	public String getIdent() {
		return ident;
	}

	/**
	 * @return packed object data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Loads the frame data into the target object of the same type and applies it.
	 * @return false when the types differ or the object refuses the data
	 */
	public boolean apply(IEPPSObject target, UUID deviceId, long originId, TimeZone timeZone) {
		return target.type() == objectType
				&& target.apply(deviceId, originId, timeZone, new EPPSBuffer(data));
	}

	@Override
	public EPPSBuffer pack() {
		return pack(new EPPSBuffer().putWord(objectType.ordinal()).putString(ident).append(data));
	}

	@Override
	public String toString() {
		return "Type=" + objectType.name() + ", Ident=" + ident;
	}

}
