package ru.solnovex.epps.frames;

import java.util.Date;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Client frame with up date and time of parameter receive.
 */
public class EPPSFrameReceived extends EPPSFrame
{

	protected Date received;

	/**
	 * Create frame filled by current date time.
	 */
	public EPPSFrameReceived()
	{
		super();
		type = EPPSFrameType.FRAME_TYPE_RECEIVED;
		received = new Date();
	}

	/**
	 * Create fram from {@link ru.solnovex.epps.toolbox.EPPSBuffer}.
	 * 
	 * @param packet
	 *            source buffer with correct frame data.
	 * @throws OutOfBufferException
	 *             buffer ended before frame.
	 */
	public EPPSFrameReceived(EPPSBuffer packet) throws OutOfBufferException
	{
		this();
		received = new Date(packet.getDWord() * 1000L);
	}

	/**
	 * @return valid date and time of receive in frame.
	 */
	public Date getReceived()
	{
		return received;
	}

	/**
	 * Set date and time of receive in frame.
	 * 
	 * @param received
	 *            up date and time of receive.
	 * @return this instance.
	 */
	public EPPSFrameReceived setReceived(Date received)
	{
		this.received = received;
		return this;
	}

	@Override
	public EPPSBuffer pack()
	{
		return pack(new EPPSBuffer().putDWord(received.getTime() / 1000L));
	}

	@Override
	public String toString()
	{
		return "Received=" + received;
	}

}
