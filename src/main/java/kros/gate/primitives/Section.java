/*
 * Models one section of a device: it keeps alarm, fault and guard statuses plus a flags word,
 * derives them from the device's sensors in calcCondition, and stores itself in the sections
 * table. Each setter that changes a stored value sets the actualized bit in flags. signalUpdate
 * calls update only while that bit is set; update writes the row through updateDB, puts the object
 * into DBCore's section map, queues its id in NetFactoryGate's changed-sections set and clears the
 * bit. A negative id means the row is inserted and takes the generated key; list and construct
 * rebuild sections from stored rows.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kros.common.enums.AlarmStatus;
import kros.common.enums.FaultStatus;
import kros.common.enums.GuardStatus;
import kros.common.enums.SensorType;
import kros.common.exceptions.DeviceNotFoundException;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;
import kros.gate.factory.Devices;
import kros.gate.http.NetFactoryGate;

public class Section implements ISection, Serializable {

	/**
	 * Layout of flags: bit 0 is the actualized marker, bit 1 is blocked, and bits 8 to 12 are the
	 * section kinds that calcCondition derives; the whole word is written to the flags column as
	 * is.
	 */
	private static final int	FLAG_ACTUALIZED		= 1;
	private static final int	FLAG_BLOCKED		= 1 << 1;
	private static final int	FLAG_STATUS_FIRE	= 1 << 8;
	private static final int	FLAG_STATUS_KTS		= 1 << 9;
	private static final int	FLAG_STATUS_CONTROL	= 1 << 10;
	private static final int	FLAG_STATUS_GAS		= 1 << 11;
	private static final int	FLAG_STATUS_WATER	= 1 << 12;

	// ID секции
	protected long				id				= -1;

	// ID девайса
	protected long				deviceId		= -1;

	// ID здания
	protected long				facilityId		= -1;

	// Индекс секции
	protected int				index			= 0;

	// Буферное время до срабатывания реакции при постановке на охрану
	protected long				delay			= 0;

	// Описание
	protected String			description		= "";

	// Текущие флаги
	protected int				flags			= 1;

	// Статус "Тревога"
	protected AlarmStatus		alarmStatus		= AlarmStatus.Unknown;

	// Статус "Неисправность"
	protected FaultStatus		faultStatus		= FaultStatus.Unknown;

	// Статус "Взятие" /" снятие" охраны
	protected GuardStatus		guardStatus		= GuardStatus.Unknown;

	// Время последнего изменения статуса "Тревога"
	protected Date				alarmStatusTime	= new Date(0);

	// Время последнего изменения статуса "Неисправность"
	protected Date				faultStatusTime	= new Date(0);

	// Время последнего изменения статуса "Взятие" /" снятие" охраны
	protected Date				guardStatusTime	= new Date(0);

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getIndex()
	 */
	@Override
	public int getIndex() {
		return index;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setIndex()
	 */
	@Override
	public ISection setIndex(int index) {
		// Only a real change marks the section actualized, so setting the same value again does
		// not make signalUpdate write to the database; the other setters follow the same rule.
		if (this.index != index) {
			setActualized(true);
		}

		this.index = index;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getDelay()
	 */
	@Override
	public long getDelay() {
		return delay;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setDelay()
	 */
	@Override
	public ISection setDelay(long delay) {
		if (this.delay != delay) {
			setActualized(true);
		}

		this.delay = delay;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setDescription()
	 */
	@Override
	public ISection setDescription(String description) {
		// equals is called on the stored description, so a null argument counts as a change when
		// the stored value is not null; once null is stored, the next call throws
		// NullPointerException, which this method does not catch.
		if (!this.description.equals(description)) {
			setActualized(true);
		}

		this.description = description;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#calcCondition()
	 */
	@Override
	public ISection calcCondition() {

		// The sensor scan, the guard decision and the final signalUpdate all run inside this try;
		// any exception ends the pass silently, and setters already called in it keep their
		// effect.
		try {
			// If this lookup throws, the empty catches below leave every status and flag as it was
			// and nothing is persisted.
			IDevice dev = Devices.getInstance().get(deviceId);
			boolean init = false;
			boolean wasDisarm = false;
			boolean wasArm = false;
			boolean wasGuardSensor = false;
			boolean isFire = false;
			boolean isKts = false;
			boolean isControl = false;
			boolean isGas = false;
			boolean isWater = false;

			// Captured from the previous calculation, this lets a sensor in alarm or fault still
			// count as armed while the section was under Guard, so an alarm does not drop a
			// guarded section to NotGuard.
			boolean wasArmedSection = (guardStatus == GuardStatus.Guard);

			// Locks the sensor collection for the whole scan so that other code synchronizing on
			// the same collection cannot change it mid-iteration.
			synchronized (dev.getSensors()) {
				for (ISensor s : dev.getSensors()) {
					// Only sensors with this section's index count; excluded, blocked and
					// TYPE_PATRUL sensors are ignored completely.
					if (s.getSectionIndex() == index
							&& !s.isExcluded() && !s.isBlocked() && s.getType() != SensorType.TYPE_PATRUL) {
						// The statuses reset to NotAlarm and NotFault only when the first counted
						// sensor is found; with no counted sensors, alarm and fault keep their
						// earlier values.
						if (!init) {
							init = true;
							setAlarmStatus(AlarmStatus.NotAlarm);
							setFaultStatus(FaultStatus.NotFault);
						}
						// Alarm takes precedence over fault for a single sensor, and once this
						// pass sets Alarm or Fault, later sensors cannot clear it.
						if (s.isStatusAlarm()) {
							setAlarmStatus(AlarmStatus.Alarm);
						} else if (s.isStatusFault()) {
							setFaultStatus(FaultStatus.Fault);
						}

						// Each counted sensor falls into one kind, tested in this order; any
						// sensor that is not fire, KTS, control, gas or water is treated as a
						// guard sensor.
						if (s.isFireSensor()) {
							isFire = true;
						} else if (s.isKtsSensor()) {
							isKts = true;
						} else if (s.isControlSensor()) {
							isControl = true;
						} else if (s.isGasSensor()) {
							isGas = true;
						} else if (s.isWaterSensor()) {
							isWater = true;
						} else {

							wasGuardSensor = true;
							// Example: with the section at Guard, a sensor in ALERT counts as
							// armed; with the section at NotGuard, the same sensor counts as
							// disarmed.
							if (s.isStatusArmed() || (wasArmedSection && (s.isStatusAlarm() || s.isStatusFault()))) {
								wasArm = true;
							} else {
								wasDisarm = true;
							}
						}
					}

				}
			}
			// Если имеется хотя бы 1 шлейф, который должен находиться
			// под охраной, то не обрабатываем КТС, пожарные, управляющие,
			// газовые и водяные шлейфы
			if (wasGuardSensor) {
				// The kind flags are cleared before they are stored, so a section with guard
				// sensors never reports fire, KTS, control, gas or water.
				isKts = isFire = isGas = isWater = isControl = false;
			}
			// Проверяем, что нет зависимых устройств (КТС, ПОЖ, УПР)
			if (!isKts && !isFire && !isWater && !isGas && !isControl) {
				// Установка статуса постановки на охрану.
				// Если хотя бы 1 постановка, а другая снятие, то ставим статус частично
				if (wasArm && wasDisarm) {
					// Example: one guard sensor in NORMA and one not gives Partial; all in NORMA
					// gives Guard; none armed, or no sensors at all, gives NotGuard. If a kind
					// flag survives, the guard status is left unchanged.
					setGuardStatus(GuardStatus.Partial);
				}// Если была та или иная постановка, то ставим полную
				else if (wasArm) {
					setGuardStatus(GuardStatus.Guard);
				}// Иначе общий статус постановки снятие
				else {
					setGuardStatus(GuardStatus.NotGuard);
				}
			}
			// Расчитываем признаки секции
			setFire(isFire);
			// The kind flags are rewritten on every pass, so a kind that no longer appears among
			// the section's sensors is cleared.
			setKts(isKts);
			setControl(isControl);
			setGas(isGas);
			setWater(isWater);

			// Persists only if some setter in this pass changed a value, including the alarm and
			// fault reset above.
			signalUpdate();
		} catch (DeviceNotFoundException e) {
		} catch (Exception e) {
		}
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getAlarmStatus()
	 */
	@Override
	public AlarmStatus getAlarmStatus() {
		return alarmStatus;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setAlarmStatus(kros.common.
	 * enums .AlarmStatus)
	 */
	@Override
	public ISection setAlarmStatus(AlarmStatus status) {
		if (alarmStatus != status) {
			setActualized(true);
			// The time moves only on a real change, so it records when the status last changed,
			// not when it was last recalculated; the other two status setters work the same way.
			alarmStatusTime = new Date(System.currentTimeMillis());
		}
		alarmStatus = status;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getFaultStatus()
	 */
	@Override
	public FaultStatus getFaultStatus() {
		return faultStatus;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setFaultStatus(kros.common.
	 * enums .FaultStatus)
	 */
	@Override
	public ISection setFaultStatus(FaultStatus status) {
		if (faultStatus != status) {
			setActualized(true);
			faultStatusTime = new Date(System.currentTimeMillis());
		}
		faultStatus = status;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getGuardStatus()
	 */
	@Override
	public GuardStatus getGuardStatus() {
		return guardStatus;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setGuardStatus(kros.common.
	 * enums .GuardStatus)
	 */
	@Override
	public ISection setGuardStatus(GuardStatus status) {
		if (guardStatus != status) {
			setActualized(true);
			guardStatusTime = new Date(System.currentTimeMillis());
		}
		guardStatus = status;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#isActualized()
	 */
	@Override
	public boolean isActualized() {
		// New objects start with flags = 1, so they count as changed and are written on their
		// first signalUpdate.
		return (flags & FLAG_ACTUALIZED) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setActualized(boolean)
	 */
	@Override
	public ISection setActualized(boolean yes) {
		if (yes) {
			flags |= FLAG_ACTUALIZED;
		} else {
			flags &= ~FLAG_ACTUALIZED;
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#signalUpdate()
	 */
	@Override
	public ISection signalUpdate() throws Exception {
		// Exceptions from update reach the caller here; calcCondition catches them.
		if (isActualized()) {
			update();
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#isBlocked()
	 */
	@Override
	public boolean isBlocked() {
		return (flags & FLAG_BLOCKED) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setBlocked(boolean)
	 */
	@Override
	public ISection setBlocked(boolean yes) {
		// Unlike the kind flags, blocked does not come from calcCondition; it changes only through
		// this setter or through construct.
		if (isBlocked() != yes) {
			setActualized(true);
		}

		if (yes) {
			flags |= FLAG_BLOCKED;
		} else {
			flags &= ~FLAG_BLOCKED;
		}
		return this;
	}

	@Override
	public boolean isEmpty() {
		// Unlike calcCondition, blocked and TYPE_PATRUL sensors make the section non-empty here;
		// only excluded sensors are skipped. If the lookup throws, the section reports empty. The
		// list is read without the lock that calcCondition takes.
		boolean empty = true;
		try {
			final IDevice dev = Devices.getInstance().get(deviceId);
			for (final ISensor s : dev.getSensors()) {
				if ((s.getSectionIndex() == index) && !s.isExcluded()) {
					empty = false;
					break;
				}
			}
		} catch (final DeviceNotFoundException e) {
		} catch (final Exception e) {
		}
		return empty;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#isFire()
	 */
	@Override
	public boolean isFire() {
		return (flags & FLAG_STATUS_FIRE) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setFire(boolean)
	 */
	@Override
	public ISection setFire(boolean yes) {
		if (isFire() != yes) {
			setActualized(true);
		}

		if (yes) {
			flags |= FLAG_STATUS_FIRE;
		} else {
			flags &= ~FLAG_STATUS_FIRE;
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#isKts()
	 */
	@Override
	public boolean isKts() {
		return (flags & FLAG_STATUS_KTS) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setKts(boolean)
	 */
	@Override
	public ISection setKts(boolean yes) {
		if (isKts() != yes) {
			setActualized(true);
		}

		if (yes) {
			flags |= FLAG_STATUS_KTS;
		} else {
			flags &= ~FLAG_STATUS_KTS;
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#isControl()
	 */
	@Override
	public boolean isControl() {
		return (flags & FLAG_STATUS_CONTROL) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setControl(boolean)
	 */
	@Override
	public ISection setControl(boolean yes) {
		if (isControl() != yes) {
			setActualized(true);
		}

		if (yes) {
			flags |= FLAG_STATUS_CONTROL;
		} else {
			flags &= ~FLAG_STATUS_CONTROL;
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#isGas()
	 */
	@Override
	public boolean isGas() {
		return (flags & FLAG_STATUS_GAS) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setGas(boolean)
	 */
	@Override
	public ISection setGas(boolean yes) {
		if (isGas() != yes) {
			setActualized(true);
		}

		if (yes) {
			flags |= FLAG_STATUS_GAS;
		} else {
			flags &= ~FLAG_STATUS_GAS;
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#isWater()
	 */
	@Override
	public boolean isWater() {
		return (flags & FLAG_STATUS_WATER) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setWater(boolean)
	 */
	@Override
	public ISection setWater(boolean yes) {
		if (isWater() != yes) {
			setActualized(true);
		}

		if (yes) {
			flags |= FLAG_STATUS_WATER;
		} else {
			flags &= ~FLAG_STATUS_WATER;
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getDeviceId()
	 */
	@Override
	public long getDeviceId() {
		return deviceId;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#setDeviceId()
	 */
	@Override
	public ISection setDeviceId(long deviceID) {

		if (deviceId != deviceID) {
			setActualized(true);
		}

		deviceId = deviceID;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getAlarmStatusTime()
	 */
	@Override
	public Date getAlarmStatusTime() {
		return alarmStatusTime;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kros.common.interfaces.ISection#setAlarmStatusTime()
	 */
	@Override
	public void setAlarmStatusTime(Date alarmStatusTime) {
		// The three time setters assign directly and do not mark the section changed, so a new
		// time alone is not written by signalUpdate.
		this.alarmStatusTime = alarmStatusTime;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getFaultStatusTime()
	 */
	@Override
	public Date getFaultStatusTime() {
		return faultStatusTime;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kros.common.interfaces.ISection#setFaultStatusTime()
	 */
	@Override
	public void setFaultStatusTime(Date faultStatusTime) {
		this.faultStatusTime = faultStatusTime;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISection#getGuardStatusTime()
	 */
	@Override
	public Date getGuardStatusTime() {
		return guardStatusTime;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kros.common.interfaces.ISection#setGuardStatusTime(java.util.
	 * Date)
	 */
	@Override
	public void setGuardStatusTime(Date guardStatusTime) {
		this.guardStatusTime = guardStatusTime;
	}

	public ISection update() throws Exception
	{
		// updateDB runs first so a new section has its generated id before it is registered. If
		// the id is still negative, nothing is registered and the actualized bit stays set, so the
		// next signalUpdate tries the insert again.
		updateDB();
		if (id < 0) {
			return this;
		}
		DBCore.getSections().put(id, this);
		NetFactoryGate.getInstance().getChangedSections().add(id);

		setActualized(false);

		return this;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public long getFacilityId() {
		return facilityId;
	}

	@Override
	public ISection setFacilityId(long facilityID) {
		// Unlike most setters, this one does not mark the section changed.
		this.facilityId = facilityID;
		return this;
	}

	public ISection updateDB()
	{
		try {
			// A negative id selects the INSERT. Both statements take parameters 1 to 12 in the
			// same order, and the UPDATE adds the id as parameter 13.
			try (final PreparedStatement ps = DB.connect("section").prepareStatement(
					id >= 0 ?
					"UPDATE sections SET" +
							" id_device = ?" +						// 1 - ID девайса
							", id_facility = ?" +					// 2 - ID фасилити
							", index = ?" +							// 3 - Индекс секции
							", delay = ?" +							// 4 - Буферное время до срабатывания реакции при п. на охр
							", description = ?" +					// 5 - Строковое описание секции
							", flags = ?" +							// 6 - Текущие флаги
							", alarm_status = ?" +					// 7 - Статус "Тревога"
							", fault_status = ?" +					// 8 - Статус "Неисправность"
							", guard_status = ?" +					// 9 - Статус "Взятие/ снятие" охраны
							", alarm_status_time = ?" +				// 10 - Время последнего изменения статуса "Тревога"
							", fault_status_time = ?" +				// 11 - Время последнего изменения статуса "Неисправность"
							", guard_status_time = ?" +				// 12 - Время последнего изменения статуса "Взятие/снятие" охраны
							" WHERE id = ?"
							:
					"INSERT INTO sections (" +
							"id_device" +
							", id_facility" +
							", index" +
							", delay" +
							", description" +
							", flags" +
							", alarm_status" +
							", fault_status" +
							", guard_status" +
							", alarm_status_time" +
							", fault_status_time" +
							", guard_status_time" +
							")VALUES (?,?,?,?,?,?,?,?,?,?,?,?);",
					Statement.RETURN_GENERATED_KEYS)) {
				ps.setLong(1, deviceId);
				ps.setLong(2, facilityId);
				ps.setInt(3, index);
				ps.setLong(4, delay);
				ps.setString(5, description);
				ps.setInt(6, flags);
				// Enums are stored by toString and read back with valueOf in construct, so those
				// names must match the enum constants.
				ps.setString(7, alarmStatus.toString());
				ps.setString(8, faultStatus.toString());
				ps.setString(9, guardStatus.toString());
				// A status that has never changed is stored with its initial time of Date(0).
				ps.setTimestamp(10, new Timestamp(alarmStatusTime.getTime()));
				ps.setTimestamp(11, new Timestamp(faultStatusTime.getTime()));
				ps.setTimestamp(12, new Timestamp(guardStatusTime.getTime()));

				if (id >= 0) {
					ps.setLong(13, id);
					ps.executeUpdate();
				} else {
					ps.executeUpdate();
					final ResultSet rs = ps.getGeneratedKeys();
					if (rs.next()) {
						// id is set only if the driver returns a generated key; otherwise it stays
						// negative and update skips registration.
						id = rs.getLong(1);
					}
				}
			}
			// Commits the "section" connection after the statement closes; any exception,
			// including one from the commit, is only logged, and the method returns normally.
			DB.connect("section").commit();
		} catch (final Exception ex) {
			Log.log("server", "Sections").error(ex);
		}
		return this;
	}

	public static List<Section> list() throws SQLException {
		// Rows are loaded in id order into new Section objects; an exception from the query
		// reaches the caller.
		final List<Section> list = new ArrayList<>();
		{
			try (final Statement st = DB.connect("section").createStatement()) {
				final ResultSet rs = st.executeQuery("SELECT * FROM sections ORDER BY id");
				while (rs.next()) {
					list.add(new Section().construct(rs));
				}
			}
		}
		return list;
	}

	public Section construct(ResultSet rs) throws SQLException {
		this.id = rs.getLong("id");
		this.deviceId = rs.getLong("id_device");
		this.facilityId = rs.getLong("id_facility");
		this.index = rs.getInt("index");
		this.delay = rs.getLong("delay");
		this.description = rs.getString("description");
		// updateDB runs while the actualized bit is still set, so rows written through update
		// carry bit 0, and sections loaded from them count as changed.
		this.flags = rs.getInt("flags");
		// valueOf throws IllegalArgumentException for a name that does not match a constant, and
		// NullPointerException for a null column.
		this.alarmStatus = AlarmStatus.valueOf(rs.getString("alarm_status"));
		this.faultStatus = FaultStatus.valueOf(rs.getString("fault_status"));
		this.guardStatus = GuardStatus.valueOf(rs.getString("guard_status"));
		// A null timestamp column makes getTime throw NullPointerException.
		this.alarmStatusTime = new Date(rs.getTimestamp("alarm_status_time").getTime());
		this.faultStatusTime = new Date(rs.getTimestamp("fault_status_time").getTime());
		this.guardStatusTime = new Date(rs.getTimestamp("guard_status_time").getTime());

		return this;
	}

	public Long delete() throws SQLException {
		try (final Statement st = DB.connect("section").createStatement()) {
			// Only the database row is removed here; the object keeps its id, which is returned,
			// and the DBCore map is not touched.
			st.executeUpdate("DELETE FROM sections WHERE id = " + this.id);
		}
		return this.id;
	}
}
