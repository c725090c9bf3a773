package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Server/Client frame with value of object.
 */
public class EPPSFrameValue extends EPPSFrame
{

	protected String value;

	/**
	 * Create new empty value frame.
	 */
	public EPPSFrameValue()
	{
		super();
		type = EPPSFrameType.FRAME_TYPE_VALUE;
		value = "";
	}

	/**
	 * Create value frame from {@link ru.solnovex.epps.toolbox.EPPSBuffer}.
	 * 
	 * @param packet source buffer with valid frame value.
	 * @param len length of frame.
	 * @throws OutOfBufferException buffer ended before value frame.
	 */
	public EPPSFrameValue(EPPSBuffer packet, int len) throws OutOfBufferException
	{
		this();
		value = new String(packet.getBytes(len));
	}

	/**
	 * @return value of object.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Set new value for object.
	 * 
	 * @param value value of object.
	 * @return this instance.
	 */
	public EPPSFrameValue setValue(String value)
	{
		this.value = value;
		return this;
	}

	@Override
	public EPPSBuffer pack()
	{
		return pack(new EPPSBuffer().append(value.getBytes()));
	}

	@Override
	public String toString()
	{
		return value;
	}

}
