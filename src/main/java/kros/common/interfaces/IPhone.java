/*
 * Describes a phone entry as returned by IDevice.addPhone. It holds a number, a SIM number, active
 * and SMS flags, a balance with a limit, a CCID and a parent id. Setters return the phone for
 * chaining, except setDescription, which returns void.
 */
package kros.common.interfaces;

import java.io.Serializable;

/**
 * <p>
 * Phone base interface.
 * </p>
 */
public interface IPhone extends IUpdateable<IPhone>, Serializable {

	public String getPhoneNumber();

	public IPhone setPhoneNumber(String value);

	public int getSimNumber();

	public IPhone setSimNumber(int value);

	public boolean isActive();

	public IPhone setActive(boolean value);

	public boolean isEnableSms();

	public IPhone setEnableSms(boolean value);

	/**
	 * Balance and its limit are doubles, so comparisons between them are subject to floating-point
	 * rounding.
	 */
	public double getBalance();

	public IPhone setBalance(double value);

	public double getBalanceLimit();

	public IPhone setBalanceLimit(double value);

	public String getCcid();

	public IPhone setCcid(String value);

	public String getDescription();

	public void setDescription(String description);

	public long getParentId();

	public IPhone setParentId(long value);

}
