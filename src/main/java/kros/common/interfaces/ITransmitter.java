package kros.common.interfaces;

import java.util.Map;

import kros.common.enums.BroadcastType;

/**
 * <p>
 * Class that represents <code>ITransmitter</code> type.
 * </p>
 */
public interface ITransmitter {

	/**
	 * <p>
	 * Loads a broadcast parameters map.
	 * </p>
	 *
	 * @param map
	 *           <code>parameters list to set</code>
	 */
	public boolean load(Map<String, Object> map);

	/**
	 * <p>
	 * Initializes broadcast parameters context.
	 * </p>
	 *
	 * @param map
	 *           <code>context map to set</code>
	 */
	public boolean init(Map<String, Object> map);

	/**
	 * <p>
	 * Checks if current {@link ITransmitter} maintains broadcast message type. See: {@link BroadcastType}
	 * </p>
	 *
	 * @param messageType
	 *           <code>message type to check</code>
	 * @param map
	 *           <code>context map of broadcast</code>
	 */
	public boolean isAccepted(BroadcastType messageType, Map<String, Object> map);

	/**
	 * <p>
	 * Transmits message through {@link ITransmitter} using specified context map.
	 * </p>
	 *
	 * @param data
	 *           <code>message data</code>
	 * @param map
	 *           <code>context map of broadcast</code>
	 */
	public boolean transmit(Object data, Map<String, Object> map);

	/**
	 * <p>
	 * Determines support of a broadcaster with specified type.
	 * </p>
	 *
	 * @param map
	 *           <code>context map of broadcast</code>
	 */
	public boolean ping(Map<String, Object> map);

	/**
	 * Gets broadcaster name.
	 */
	public String getName();

	/**
	 * Gets broadcaster description
	 */
	public String getDescription();

	/**
	 * Gets broadcaster version
	 */
	public String getVersion();

	/**
	 * Unloads broadcast
	 */
	public void unload(Map<String, Object> map);

	/**
	 * Gets protected flag
	 */
	public boolean isProtected();

	/**
	 * Gets active flag
	 */
	public boolean isActive();

	/**
	 * Sets broadcaster's active flag
	 */
	public void setActive(boolean active);

	/**
	 * Starts broadcast procedure
	 */
	public boolean wakeUp(Map<String, Object> map);

}
