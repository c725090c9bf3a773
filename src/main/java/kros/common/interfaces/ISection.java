/*
 * Describes a section that belongs to both a device and a facility. It holds an index, a delay and
 * a description, alarm, fault and guard statuses each with a time, blocked and emptiness flags,
 * and fire, Kts, control, gas and water flags. Status and flag setters return the section for
 * chaining, while the time setters and setId return void.
 */
package kros.common.interfaces;

import java.io.Serializable;
import java.util.Date;

import kros.common.enums.AlarmStatus;
import kros.common.enums.FaultStatus;
import kros.common.enums.GuardStatus;

/**
 * <p>
 * Section base interface.
 * </p>
 */
public interface ISection extends IUpdateable<ISection>, Serializable {

	public int getIndex();

	public ISection setIndex(int value);

	public long getDelay();

	public ISection setDelay(long value);

	public String getDescription();

	public ISection setDescription(String value);

	/**
	 * Returns the section and, unlike IDevice.calcCondition, declares no exception.
	 */
	public ISection calcCondition();

	public AlarmStatus getAlarmStatus();

	public ISection setAlarmStatus(AlarmStatus value);

	public FaultStatus getFaultStatus();

	public ISection setFaultStatus(FaultStatus value);

	public GuardStatus getGuardStatus();

	public ISection setGuardStatus(GuardStatus value);

	public boolean isBlocked();

	public ISection setBlocked(boolean value);

	/**
	 * Read-only in this contract; no setter is declared for emptiness.
	 */
	public boolean isEmpty();

	public boolean isFire();

	public ISection setFire(boolean value);

	public boolean isKts();

	public ISection setKts(boolean value);

	public boolean isControl();

	public ISection setControl(boolean value);

	public boolean isGas();

	public ISection setGas(boolean value);

	public boolean isWater();

	public ISection setWater(boolean value);

	/**
	 * Both a device id and a facility id are held, matching IDevice.getSections and
	 * IFacility.getSections, which both return ISection lists.
	 */
	public long getDeviceId();

	public ISection setDeviceId(long value);

	public long getFacilityId();

	public ISection setFacilityId(long value);

	/**
	 * Unlike IDevice, each status time here has its own void setter, so it can be written
	 * separately from the status itself.
	 */
	public Date getAlarmStatusTime();
	public void setAlarmStatusTime(Date alarmStatusTime);

	public Date getFaultStatusTime();
	public void setFaultStatusTime(Date faultStatusTime);

	public Date getGuardStatusTime();
	public void setGuardStatusTime(Date guardStatusTime);

	public long getId();
	public void setId(long id);

}
