package ru.solnovex.epps.frames;

import java.util.HashMap;
import java.util.Map;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSSensorStatus;

/**
 * Server frame with sensors of object status.
 */
public class EPPSFrameSensorsStatus extends EPPSFrame
{

	protected Map<Integer, EPPSSensorStatus> status;

	/**
	 * Create new empty frame with sensors status.
	 */
	public EPPSFrameSensorsStatus()
	{
		super();
		type = EPPSFrameType.FRAME_TYPE_SENSORS_STATUS;
		status = new HashMap<>();
	}

	/**
	 * Create new frame with sensors status from {@link ru.solnovex.epps.toolbox.EPPSBuffer}.
	 * 
	 * @param packet
	 *            source buffer with correct frame data.
	 * @param len
	 *            length of frame.
	 * @throws OutOfBufferException
	 *             buffer ended before frame.
	 */
	public EPPSFrameSensorsStatus(EPPSBuffer packet, int len) throws OutOfBufferException
	{
		this();
		int pos = packet.getPos();
		while(packet.getPos() - pos < len)
			status.put(packet.getByte(), EPPSSensorStatus.values()[packet.getByte()]);
	}

	/**
	 * @return table of sensors state.
	 *         Key of table is sensor number.
	 *         Value of table one of {@link ru.solnovex.epps.toolbox.EPPSSensorStatus} sensor status type.
	 */
	public Map<Integer, EPPSSensorStatus> getStatus()
	{
		return status;
	}

	/**
	 * Set state of sensors in frame.
	 * 
	 * @param status
	 *            key of table is sensor number.
	 *            Value of table one of {@link ru.solnovex.epps.toolbox.EPPSSensorStatus} sensor status type.
	 * @return this instance.
	 */
	public EPPSFrameSensorsStatus setStatus(Map<Integer, EPPSSensorStatus> status)
	{
		this.status = status;
		return this;
	}

	@Override
	public EPPSBuffer pack()
	{
		EPPSBuffer buffer = new EPPSBuffer();
		for(Map.Entry<Integer, EPPSSensorStatus> s : status.entrySet())
		{
			buffer.putByte(s.getKey());
			buffer.putByte(s.getValue().ordinal());
		}
		return pack(buffer);
	}

	@Override
	public String toString()
	{
		String out = "";
		for(Map.Entry<Integer, EPPSSensorStatus> s : status.entrySet())
		{
			if(!out.isEmpty())
				out += ", ";
			out += s.getKey() + ":" + s.getValue().name();
		}
		return out;
	}

}
