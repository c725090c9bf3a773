/*
 * Describes a sensor of a device, with an id, a type, a status, a delay, its own index and section
 * and extender indices. Status predicates and sensor-kind predicates are read-only, and every
 * setter returns the sensor for chaining.
 */
package kros.common.interfaces;

import java.io.Serializable;
import java.util.Timer;

import kros.common.enums.ExtenderType;
import kros.common.enums.SensorStatus;
import kros.common.enums.SensorType;

/**
 * <p>
 * Sensor base interface.
 * </p>
 */
public interface ISensor extends IUpdateable<ISensor>, Serializable {

	public long getId();

	public ISensor setId(long value);

	public SensorType getType();

	public ISensor setType(SensorType value);

	public SensorStatus getStatus();

	public ISensor setStatus(SensorStatus value);

	public long getDelay();

	public ISensor setDelay(long value);

	public int getIndex();

	public ISensor setIndex(int value);

	public int getSectionIndex();

	public ISensor setSectionIndex(int value);

	public int getExtenderIndex();

	/**
	 * Also takes an ExtenderType, while getExtenderIndex returns only the int, so the type cannot
	 * be read back through this interface.
	 */
	public ISensor setExtenderIndex(ExtenderType type, int value);

	public String getDescription();

	public ISensor setDescription(String value);

	/**
	 * These status predicates have no setters; setStatus is the only status writer declared here.
	 */
	public boolean isStatusAlarm();

	public boolean isStatusArmed();

	public boolean isStatusFault();

	/**
	 * Kind predicates have no setters; ISection holds matching fire, Kts, control, gas and water
	 * flags.
	 */
	public boolean isFireSensor();

	public boolean isKtsSensor();

	public boolean isControlSensor();

	public boolean isGasSensor();

	public boolean isWaterSensor();

	public boolean isExcluded();

	public boolean isBlocked();

	public ISensor setBlocked(boolean value);

	public long getDeviceId();

	public ISensor setDeviceId(long value);

	/**
	 * Each sensor can carry a java.util.Timer, which runs its tasks on a background thread of its
	 * own.
	 */
	public Timer getTimer();

	public ISensor setTimer(Timer timer);

	public ISensor setRadioSensor(boolean flag);

	public boolean isRadioSensor();

}
