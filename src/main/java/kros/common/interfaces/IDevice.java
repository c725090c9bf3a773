/*
 * Describes a monitored device as a mutable aggregate. It holds channels, sensors, sections,
 * extenders and phones, found by type, index or phone number, plus many boolean state flags with
 * matching status time getters and two views of pending commands. Every setter except
 * setDropConfig returns the device for chaining. Lookups declare a specific NotFound exception
 * next to Exception, so a missing child can be handled apart from other errors.
 */
package kros.common.interfaces;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.SortedMap;

import kros.common.enums.AlarmStatus;
import kros.common.enums.ChannelType;
import kros.common.enums.ExtenderType;
import kros.common.enums.FaultStatus;
import kros.common.enums.GuardStatus;
import kros.common.enums.LightStatus;
import kros.common.enums.LinkStatus;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.exceptions.ExtenderNotFoundException;
import kros.common.exceptions.PhoneNotFoundException;
import kros.common.exceptions.SectionNotFoundException;
import kros.common.exceptions.SensorNotFoundException;
import kros.common.toolbox.CommandDescriptor;

/**
 * <p>
 * Device base interface.
 * </p>
 */
public interface IDevice extends IUpdateable<IDevice>, Serializable {

	public long getId();

	/**
	 * Returns the device, unlike the void setId of IChannel, IExtender and IFacility.
	 */
	public IDevice setId(long value);

	public String getNumber();

	public IDevice setNumber(String value);

	/**
	 * One channel is returned per ChannelType; ChannelNotFoundException reports that no channel of
	 * that type exists.
	 */
	public IChannel getChannel(ChannelType type) throws Exception, ChannelNotFoundException;

	public LinkStatus getLinkStatus();

	public IDevice setLinkStatus(LinkStatus value);

	public boolean isNoSections();

	public IDevice setNoSections(boolean value);

	public boolean isCold();

	public IDevice setCold(boolean value);

	public boolean isHot();

	public IDevice setHot(boolean value);

	public boolean isSafeArm();

	public IDevice setSafeArm(boolean value);

	public boolean isFault();

	public IDevice setFault(boolean value);

	public boolean isExtAlarm();

	public IDevice setExtAlarm(boolean value);

	public boolean isDropConfig();

	/**
	 * The only device setter returning void, so it cannot sit in the middle of a chain of setter
	 * calls.
	 */
	public void setDropConfig(boolean value);

	public ISensor getSensorByIndex(int index) throws Exception, SensorNotFoundException;

	public ISection getSectionByIndex(int index) throws Exception, SectionNotFoundException;

	/**
	 * Extenders are addressed by type together with index, as in removeExtender, so an index alone
	 * does not identify an extender here.
	 */
	public IExtender getExtenderByIndex(ExtenderType type, int index)
			throws Exception, ExtenderNotFoundException;

	public boolean isBlocked();

	public IDevice setBlocked(boolean value);

	/**
	 * Unlike the other time getters on this interface, this one declares Exception, so callers
	 * must handle a failure when reading it.
	 */
	public Date getLastPacketTime() throws Exception;

	/**
	 * Pending commands are exposed both as a Queue and, through getCommandsBean, as a SortedMap
	 * keyed and ordered by Date.
	 */
	public Queue<CommandDescriptor> getCommandsQueue();

	public SortedMap<Date, CommandDescriptor> getCommandsBean();

	/**
	 * Add methods take no arguments and return the added child, which callers then configure
	 * through its own setters.
	 */
	public ISensor addSensor() throws Exception;

	public ISection addSection() throws Exception;

	public IExtender addExtender() throws Exception;

	public IChannel addChannel() throws Exception;

	/**
	 * Sensors and sections are removed by index, extenders by type and index, and channels by the
	 * IChannel object itself; each removal returns the device.
	 */
	public IDevice removeSensor(int index) throws Exception;

	public IDevice removeSection(int index) throws Exception;

	public IDevice removeExtender(ExtenderType type, int index) throws Exception;

	public IDevice removeChannel(IChannel type) throws Exception;

	public List<IChannel> getChannels() throws Exception;

	public List<ISection> getSections() throws Exception;

	public List<ISensor> getSensors() throws Exception;

	public List<IExtender> getExtenders() throws Exception;

	public String getDescription();

	public IDevice setDescription(String value);

	public IPhone addPhone() throws Exception;

	public List<IPhone> getPhones() throws Exception;

	/**
	 * Overloaded: a phone is found either by its number string or by an int index, and both report
	 * absence with PhoneNotFoundException.
	 */
	public IPhone getPhone(String phone) throws Exception, PhoneNotFoundException;

	public IPhone getPhone(int index) throws Exception, PhoneNotFoundException;

	public String getFirmwareVersion();

	public IDevice setFirmwareVersion(String value);

	public String getType();

	public IDevice setType(String value);

	/**
	 * Declared to return the device and to throw, so it can be chained with setters but needs
	 * exception handling.
	 */
	public IDevice calcCondition() throws Exception;

	public AlarmStatus getAlarmStatus();

	public IDevice setAlarmStatus(AlarmStatus value);

	/**
	 * Status time getters here have no setters in this contract.
	 */
	public Date getAlarmStatusTime();

	public FaultStatus getFaultStatus();

	public IDevice setFaultStatus(FaultStatus value);

	public Date getFaultStatusTime();

	public GuardStatus getGuardStatus();

	public IDevice setGuardStatus(GuardStatus value);

	public Date getGuardStatusTime();

	public boolean isBoxOpened();

	public IDevice setBoxOpened(boolean value);

	public Date getBoxOpenedTime();

	public boolean isReservedPower();

	public IDevice setReservedPower(boolean value);

	public Date getReservedPowerTime();

	public boolean isReservedPowerAlarm();

	public IDevice setReservedPowerAlarm(boolean value);

	public boolean isChanFault();

	public IDevice setChanFault(boolean value);

	public Date getChanFaultTime();

	public boolean isBurnError();

	public IDevice setBurnError(boolean value);

	public boolean isBurnFlow();

	public IDevice setBurnFlow(boolean value);

	public boolean isBurnReady();

	public IDevice setBurnReady(boolean value);

	public boolean isEngineerMode();

	public IDevice setEngineerMode(boolean value);

	public boolean isConfiguring();

	public IDevice setConfiguring(boolean value);

	public boolean isLearnMode();

	public IDevice setLearnMode(boolean value);

	public LightStatus getLightStatus();

	public IDevice setLightStatus(LightStatus value);

	/**
	 * Only a getter is declared, so this timeout cannot be set through the interface.
	 */
	public long getPowerFaultTimeout();

	/**
	 * Typed as Object in both directions, so callers must cast to whatever type the implementation
	 * stores.
	 */
	public IDevice setConfigMap(Object map);

	public Object getConfigMap();

	public String getPassword();

	public IDevice setPassword(String value);

	public String getImei();

	public IDevice setImei(String value);

	/**
	 * Looks up a responsible party by a type string and declares no exception for an unknown type.
	 */
	public IResponsible getResponsible(String responsibleType);

	public boolean isDeleted();

	public IDevice setDeleted(boolean value);

	/**
	 * Read-only integer condition id, with no setter declared.
	 */
	public int getConditionID();

	public boolean isSemicolonSupport();

	public IDevice setSemicolonSupport(boolean value);
	
	public boolean isAKBConnected();

	public IDevice setAKBConnected(boolean value);

}
