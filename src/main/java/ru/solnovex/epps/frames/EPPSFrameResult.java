package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSResult;

/**
 * Client/Server frame with result and message id.
 */
public class EPPSFrameResult extends EPPSFrame
{

	protected long messageId;
	protected EPPSResult result;

	/**
	 * Create new empty result frame.
	 */
	public EPPSFrameResult()
	{
		super();
		type = EPPSFrameType.FRAME_TYPE_RESULT;
		messageId = 0;
		result = EPPSResult.FAIL;
	}

	/**
	 * Create new result frame from {@link ru.solnovex.epps.toolbox.EPPSBuffer}.
	 * 
	 * @param packet
	 *            source buffer with correct frame data.
	 * @throws OutOfBufferException
	 *             buffer ended before frame.
	 */
	public EPPSFrameResult(EPPSBuffer packet) throws OutOfBufferException
	{
		this();
		messageId = packet.getDWord();
		result = EPPSResult.values()[packet.getByte()];
	}

	/**
	 * @return result data from frame.
	 */
	public EPPSResult getResult()
	{
		return result;
	}

	/**
	 * Set pack result into frame. After receive this result
	 * other side may be does some action to it.
	 * For example confirm one of it previous operation.
	 * 
	 * @param result result for pack.
	 * @return this instance.
	 */
	public EPPSFrameResult setResult(EPPSResult result)
	{
		this.result = result;
		return this;
	}

	/**
	 * Return message id that this result was sent.
	 * This id different to {@link ru.solnovex.epps.interfaces.IEPPSFrameOrigin#getOriginId()}
	 * and {@link EPPSFrame} because it belongs to only this frame.
	 * 
	 * @return id of message for witch result sent.
	 */
	public long getMessageId()
	{
		return messageId;
	}

	/**
	 * Set id of message that was sent to server.
	 * This id different to {@link ru.solnovex.epps.interfaces.IEPPSFrameOrigin#getOriginId()}
	 * and {@link EPPSFrame} because it belongs to only this frame.
	 * 
	 * @param messageId message id which you want send result to.
	 * @return this instance.
	 */
	public EPPSFrameResult setMessageId(long messageId)
	{
		this.messageId = messageId;
		return this;
	}

	@Override
	public EPPSBuffer pack()
	{
		return pack(
				new EPPSBuffer()
						.putDWord(messageId)
						.putByte(result.ordinal())
		);
	}

	@Override
	public String toString()
	{
		return "ID=" + messageId + ", Result=" + result;
	}

}
