/*
 * Describes a named outbound stream built on an ITransmitter. It can be started, stopped and
 * suspended, sends data with transmit or stores it with hold, and keeps a context map that
 * updateContext refreshes.
 */
package kros.common.interfaces;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public interface IBroadcast extends IUpdateable<IBroadcast> {

	boolean isActive();
	boolean isSuspended();
	IBroadcast setSuspended(boolean suspended);

	ITransmitter getTransmitter();
	Map<String, Object> getContext();
	void updateContext();

	boolean transmit(Serializable data) throws Exception;
	void hold(Serializable data) throws Exception;

	String getName();

	Date getLastPacket();

	void start();
	void stop();

}
