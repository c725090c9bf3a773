/*
 * Describes an extender module of a device, identified by type and index and linked to a section
 * index and a device id. It carries blocked and emptiness flags and three states (box opened,
 * reserved power, link fault), each with a time getter. Setters return the extender for chaining,
 * except setId, which returns void.
 */
package kros.common.interfaces;

import java.io.Serializable;
import java.util.Date;

import kros.common.enums.ExtenderType;

/**
 * <p>
 * Extender base interface.
 * </p>
 */
public interface IExtender extends IUpdateable<IExtender>, Serializable {

	public int getIndex();

	public IExtender setIndex(int value);

	public ExtenderType getType();

	public IExtender setType(ExtenderType value);

	/**
	 * The section index links this extender to an ISection of the same device by that section's
	 * index.
	 */
	public int getSectionIndex();

	public IExtender setSectionIndex(int value);

	public boolean isBlocked();

	public IExtender setBlocked(boolean blocked);

	public String getDescription();

	public IExtender setDescription(String description);

	/**
	 * Read-only in this contract; no setter is declared for emptiness.
	 */
	public boolean isEmpty();

	public long getDeviceId();

	public IExtender setDeviceId(long deviceId);

	public boolean isBoxOpened();

	public IExtender setBoxOpened(boolean boxOpened);

	/**
	 * Time getters have no setters here.
	 */
	public Date getBoxOpenedTime();

	public boolean isReservedPower();

	public IExtender setReservedPower(boolean reservedPower);

	public Date getReservedPowerTime();

	public boolean isLinkFault();

	public IExtender setLinkFault(boolean linkFault);

	public Date getLinkFaultTime();

	public long getId();

	public void setId(long id);

}
