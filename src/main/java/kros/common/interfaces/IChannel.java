/*
 * Describes a device's communication channel, typed by ChannelType, that carries named parameters,
 * a fault status and several timeouts, and lists the receivers serving it. Setters return the
 * channel so calls can be chained; setId is the only setter that returns void.
 */
package kros.common.interfaces;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kros.common.enums.ChannelType;
import kros.common.enums.FaultStatus;
import kros.common.exceptions.ParameterNotFoundException;

/**
 * <p>
 * Class that represents <code>IChannel</code> type.
 * </p>
 */
public interface IChannel extends IUpdateable<IChannel>, Serializable {

	public long getId();

	public void setId(long id);

	public ChannelType getType();
	public IChannel setType(ChannelType value);

	/**
	 * ParameterNotFoundException is declared next to Exception, so callers can catch a missing
	 * name apart from other failures.
	 */
	public Object getParameter(String name) throws Exception, ParameterNotFoundException;
	public IChannel setParameter(String name, Object value) throws Exception;
	public IChannel removeParameter(String name);

	/**
	 * Takes a whole IParameter, whereas setParameter takes a name and a raw value.
	 */
	public IChannel addParameter(IParameter value) throws Exception;

	public Date getLastPacketTime();
	public IChannel setLastPacketTime(Date value);

	public FaultStatus getFaultStatus();
	public IChannel setFaultStatus(FaultStatus value);

	/**
	 * Read-only in this contract: no setter for the fault status time is declared.
	 */
	public Date getFaultStatusTime();

	public long getFaultTimeout();
	public IChannel setFaultTimeout(long value);

	public long getFaultLinkTimeout();
	public IChannel setFaultLinkTimeout(long value);

	public long getFaultMessagePeriod();
	public IChannel setFaultMessagePeriod(long value);

	public long getCommandTimeout();
	public IChannel setCommandTimeout(long value);

	/**
	 * The getter is spelled getDeviceId and the setter setDeviceID, so implementers must match
	 * both spellings exactly.
	 */
	public long getDeviceId();
	public IChannel setDeviceID(long value);

	public List<IReceiver> getReceivers();

	/**
	 * Returns Object, like IReceiver.getIdent(IChannel), so callers must cast to the concrete
	 * identity type.
	 */
	public Object getIdent();

}
