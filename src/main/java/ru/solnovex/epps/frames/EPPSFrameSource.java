package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Server frame with server event source string.
 */
public class EPPSFrameSource extends EPPSFrame
{

	protected String source;

	/**
	 * Create new empty source string frame.
	 */
	public EPPSFrameSource()
	{
		super();
		type = EPPSFrameType.FRAME_TYPE_SOURCE;
		source = "";
	}

	/**
	 * Create new source string frame from {@link ru.solnovex.epps.toolbox.EPPSBuffer}.
	 * 
	 * @param packet
	 *            source buffer with correct frame data.
	 * @param len
	 *            length of source string in bytes.
	 * @throws OutOfBufferException
	 *             buffer ended before frame.
	 */
	public EPPSFrameSource(EPPSBuffer packet, int len) throws OutOfBufferException
	{
		this();
		source = new String(packet.getBytes(len));
	}

	/**
	 * @return server event source string.
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * Set fill server event source string in frame.
	 * 
	 * @param value
	 *            server event source string.
	 * @return this instance.
	 */
	public EPPSFrameSource setSource(String value)
	{
		this.source = value;
		return this;
	}

	@Override
	public EPPSBuffer pack()
	{
		return pack(new EPPSBuffer().append(source.getBytes()));
	}

	@Override
	public String toString()
	{
		return source;
	}

}
