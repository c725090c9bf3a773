package kros.common.interfaces;

import java.util.Set;

import kros.common.enums.ChannelType;
import kros.common.exceptions.DeviceNotFoundException;
import kros.common.exceptions.LicenseErrorException;

/**
 * <p>
 * Class that represents <code>IDeviceHandler</code> type.
 * </p>
 */
public interface IDeviceHandler {

	/**
	 * <p>
	 * Searches a <code>IDevice</code> by unique key
	 * </p>
	 *
	 * @param key
	 *           <code>unique key</code>
	 */
	public IDevice get(Object key) throws DeviceNotFoundException, Exception;

	/**
	 * <p>
	 * Searches a list of <code>IDevice</code> by channel type and channel parameters
	 * </p>
	 *
	 * @param type
	 *           <code>channel type</code>
	 * @param parameters
	 *           <code>search parameters</code>
	 */
	public Set<IDevice> find(ChannelType type, IParameter... parameters)
			throws Exception;

	/**
	 * <p>
	 * Creates <code>IDevice</code> {@link IChannel} of specified type with parameters.
	 * </p>
	 *
	 * @param type
	 *           <code>channel type</code>
	 * @param parameters
	 *           <code>parameters</code>
	 */
	public IDevice create(ChannelType type, IParameter... parameters)
			throws Exception, LicenseErrorException;

}
