package ru.solnovex.epps.interfaces;

import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Interface for all standard frames.
 * If you want create custom frame class must be based on this interface.
 */
public interface IEPPSFrame
{

	/**
	 * @return type of frame.
	 */
	EPPSFrameType getType();

	/**
	 * Set frame type.
	 * 
	 * @param type
	 *            frame type.
	 * @return this instance.
	 */
	IEPPSFrame setType(EPPSFrameType type);

	/**
	 * @return length of frame data.
	 */
	long getLength();

	/**
	 * Set length of frame data.
	 * 
	 * @param respLen
	 *            length of frame data.
	 * @return this instance.
	 */
	IEPPSFrame setLength(long respLen);

	/**
	 * Pack frame to {@link ru.solnovex.epps.toolbox.EPPSBuffer}.
	 * 
	 * @return result frame buffer.
	 */
	EPPSBuffer pack();

}
