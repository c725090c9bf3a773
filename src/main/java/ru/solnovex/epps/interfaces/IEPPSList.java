package ru.solnovex.epps.interfaces;

import java.util.List;

import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Interface for list of frames.
 */
public interface IEPPSList
{

	/**
	 * Return all frames by type.
	 * 
	 * @param type
	 *            required frame type.
	 * @return list of all frames from request type.
	 * @throws FrameNotFoundException
	 *             haven't frames from request type.
	 */
	List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException;

	/**
	 * Return all frames from list.
	 * 
	 * @return all frames from list.
	 */
	List<IEPPSFrame> getFrames();

	/**
	 * Check if list empty of not.
	 * 
	 * @return true if empty.
	 */
	boolean isEmpty();

}
