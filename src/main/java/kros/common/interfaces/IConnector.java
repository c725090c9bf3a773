package kros.common.interfaces;

import java.net.InetAddress;
import java.net.SocketException;

import kros.common.enums.Protocol;

/**
 * <p>
 * Class that represents <code>IConnector</code> type.
 * </p>
 */
public interface IConnector {

	/**
	 * <p>
	 * Sets SO_TIMEOUT.
	 * </p>
	 *
	 * @param msec
	 * @throws SocketException
	 */
	public void setSoTimeout(int msec) throws SocketException;

	/**
	 * <p>
	 * Gets protocol of {@link IConnector}, see: {@link Protocol}.
	 * </p>
	 */
	public Protocol getProtocol();

	/**
	 * Gets connector's address
	 */
	public InetAddress getAddress();

	/**
	 * Gets port of connector
	 */
	public int getPort();

	/**
	 * <p>
	 * Gets resource of {@link IConnector} (device or socket).
	 * </p>
	 */
	public Object getResource();

	/**
	 * <p>
	 * Sets {@link IConnector} resource. It is necessary to use proper class of resource referring the connector type.
	 * </p>
	 */
	public void setResource(Object resource);

}
