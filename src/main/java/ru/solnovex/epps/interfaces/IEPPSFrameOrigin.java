package ru.solnovex.epps.interfaces;

/**
 * Interface for frame with object origin values.
 */
public interface IEPPSFrameOrigin extends IEPPSFrame
{

	/**
	 * @return client point unique number.
	 */
	int getPointNumber();

	/**
	 * Set unique point number to client identification.
	 * 
	 * @param pointNumber
	 *            unique point number.
	 * @return this instance.
	 */
	IEPPSFrameOrigin setPointNumber(int pointNumber);

	/**
	 * @return client component number inside point.
	 */
	int getGroupNumber();

	/**
	 * Set point component number.
	 * 
	 * @param groupNumber
	 *            component number from point.
	 * @return this instance.
	 */
	IEPPSFrameOrigin setGroupNumber(int groupNumber);

	/**
	 * @return remote device id.
	 */
	Object getDeviceId();

	/**
	 * Set remote device id.
	 * 
	 * @param deviceId
	 *            remote device id.
	 * @return this instance.
	 */
	IEPPSFrameOrigin setDeviceId(Object deviceId);

	/**
	 * @return remote user id.
	 */
	Object getUserId();

	/**
	 * Set user id.
	 * 
	 * @param userId
	 *            remote user id.
	 * @return this instance.
	 */
	IEPPSFrameOrigin setUserId(Object userId);

	/**
	 * @return event id from client.
	 */
	Object getSourceId();

	/**
	 * Set ID of event from client.
	 * 
	 * @param sourceId
	 *            event id from client.
	 * @return this instance.
	 */
	IEPPSFrameOrigin setSourceId(Object sourceId);

	/**
	 * @return object element origin id.
	 */
	Object getObjectId();

	/**
	 * Set element id from hold object all event.
	 * 
	 * @param objectId
	 *            element id from hold object all event.
	 * @return this instance.
	 */
	IEPPSFrameOrigin setObjectId(Object objectId);

	/**
	 * @return one of origin event id.
	 */
	long getOriginId();

	/**
	 * Set id of one of all origin event.
	 * 
	 * @param originId
	 *            id of one of all origin event.
	 * @return this instance.
	 */
	IEPPSFrameOrigin setOriginId(long originId);

}
