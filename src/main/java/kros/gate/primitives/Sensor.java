/*
 * Models one sensor of a device: its type, status, section and extender indices and a flags word,
 * with predicates that sort it into a status and a kind for Section.calcCondition. It stores
 * itself in the sensors table. Setters that change a stored value set the actualized bit, and
 * signalUpdate calls update only then. update writes the row through updateDB, puts the sensor
 * into DBCore's sensor map, clears the bit and queues the ids of the owning device's sections that
 * share its section index. list and construct rebuild sensors from stored rows.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import kros.common.enums.ExtenderType;
import kros.common.enums.SensorStatus;
import kros.common.enums.SensorType;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;
import kros.gate.http.NetFactoryGate;

public class Sensor implements ISensor, Serializable {

	/**
	 * Layout of flags: bit 0 is actualized, bit 6 is radio and bit 15 is blocked (32768 = 1 <<
	 * 15); the whole word is written to the flags column.
	 */
	private static final int	FLAG_ACTUALIZED	= 1;
	private static final int	FLAG_BLOCKED	= 32768;
	private static final int	FLAG_RADIO		= 1 << 6;

	/**
	 * ID сенсора
	 */
	protected long				id				= -1;

	/**
	 * id устройства в котором входят сенсоры
	 */
	protected long				deviceID		= -1;

	/**
	 * Индекс сенсора
	 */
	protected int				index			= 0;

	/**
	 * Тип сенсора
	 */
	protected SensorType		type			= SensorType.TYPE_UNKNOWN;

	/**
	 * Текущий статус сенсора
	 */
	protected SensorStatus		status			= SensorStatus.UNUSED;

	/**
	 * Буферное время до срабатывания реакции при постановке на охрану
	 */
	protected long				delay			= 0;

	/**
	 * Индекс секции, к которой относится сенсор
	 */
	protected int				sectionIndex	= 0;

	/**
	 * Индекс экстендера
	 */
	protected int				extenderIndex	= 0;

	/**
	 * Описание
	 */
	protected String			description		= "";

	/**
	 * Текущие флаги
	 */
	protected int				flags			= 1;

	/**
	 * Kept only for getTimer and setTimer; updateDB does not write it and construct does not
	 * restore it.
	 */
	protected Timer				timer			= null;

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getId()
	 */
	@Override
	public long getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setId(long)
	 */
	@Override
	public ISensor setId(long id) {
		this.id = id;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getType()
	 */
	@Override
	public SensorType getType() {
		return type;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kros.common.interfaces.ISensor#setType(kros.common.enums
	 * .SensorType)
	 */
	@Override
	public ISensor setType(SensorType type) {

		if (this.type != type) {
			setActualized(true);
		}

		this.type = type;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getStatus()
	 */
	@Override
	public SensorStatus getStatus() {
		return status;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * kros.common.interfaces.ISensor#setStatus(kros.common.enums
	 * .SensorStatus)
	 */
	@Override
	public ISensor setStatus(SensorStatus status) {
		if (this.status != status) {
			setActualized(true);
		}

		this.status = status;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getDelay()
	 */
	@Override
	public long getDelay() {
		return delay;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setDelay()
	 */
	@Override
	public ISensor setDelay(long delay) {
		if (this.delay != delay) {
			setActualized(true);
		}

		this.delay = delay;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getIndex()
	 */
	@Override
	public int getIndex() {
		return index;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setIndex()
	 */
	@Override
	public ISensor setIndex(int index) {
		if (this.index != index) {
			setActualized(true);
		}

		this.index = index;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getSectionIndex()
	 */
	@Override
	public int getSectionIndex() {
		return sectionIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setSectionIndex(int)
	 */
	@Override
	public ISensor setSectionIndex(int index) {
		if (sectionIndex != index) {
			setActualized(true);
		}

		sectionIndex = index;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getExtenderIndex()
	 */
	@Override
	public int getExtenderIndex() {
		return extenderIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setExtenderIndex(kros.common.enums
	 * .ExtenderType, int)
	 */
	@Override
	public ISensor setExtenderIndex(ExtenderType type, int index) {
		if (extenderIndex != index) {
			setActualized(true);
		}
		extenderIndex = index;
		// The radio bit follows the extender type on every call: URadio sets it and any other type
		// clears it. A change of type alone does not mark the sensor changed.
		setRadioSensor(type == ExtenderType.URadio);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setDescription()
	 */
	@Override
	public ISensor setDescription(String description) {
		// A null argument counts as a change when the stored value is not null; once null is
		// stored, the next call throws NullPointerException from equals.
		if (!this.description.equals(description)) {
			this.setActualized(true);
		}

		this.description = description;
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#isActualized()
	 */
	@Override
	public boolean isActualized() {
		return (flags & FLAG_ACTUALIZED) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setActualized(boolean)
	 */
	@Override
	public ISensor setActualized(boolean yes) {
		if (yes) {
			flags |= FLAG_ACTUALIZED;
		} else {
			flags &= ~FLAG_ACTUALIZED;
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#isBlocked()
	 */
	@Override
	public boolean isBlocked() {
		return (flags & FLAG_BLOCKED) != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setBlocked(boolean)
	 */
	@Override
	public ISensor setBlocked(boolean yes) {
		// This does not mark the sensor changed, so blocking alone is not written by signalUpdate.
		// calcCondition still skips the sensor from its next pass.
		if (yes) {
			flags |= FLAG_BLOCKED;
		} else {
			flags &= ~FLAG_BLOCKED;
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#signalUpdate()
	 */
	@Override
	public ISensor signalUpdate() throws Exception {
		if (isActualized()) {
			update();
		}

		return this;
	}

	/**
	 * @return true если статус тревожный
	 */
	@Override
	public boolean isStatusAlarm() {

		// BREAK counts as an alarm except for TYPE_CONTROL and TYPE_PATRUL sensors; ATTENTION and
		// ALERT always count. Example: a TYPE_CONTROL sensor in BREAK is neither alarm nor fault.
		switch (status) {
			case BREAK:
				return (type != SensorType.TYPE_CONTROL && type != SensorType.TYPE_PATRUL);
			case ATTENTION:
			case ALERT:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @return true если статус взвод
	 */
	@Override
	public boolean isStatusArmed() {
		switch (status) {
			// Only NORMA counts as armed; alarm, fault and all other statuses do not.
			case NORMA:
				return true;
			default:
				return false;
		}
	}

	/**
	 * @return true если статус неисправность
	 */
	@Override
	public boolean isStatusFault() {
		switch (status) {
			case FAULT:
				return true;
			default:
				return false;
		}
	}

	@Override
	public boolean isFireSensor() {
		boolean isFire = false;

		// The five fire types fall through to one assignment; any other type leaves the result
		// false.
		switch (type) {
			case TYPE_FIRE_T1:
			case TYPE_FIRE_T1_CR:
			case TYPE_FIRE_T2:
			case TYPE_FIRE_T2_CR:
			case TYPE_FIRE_T3:
				isFire = true;
		}
		return isFire;
	}

	@Override
	public boolean isKtsSensor() {
		return type == SensorType.TYPE_KTS;
	}

	@Override
	public boolean isControlSensor() {
		return type == SensorType.TYPE_CONTROL;
	}

	@Override
	public boolean isGasSensor() {
		return type == SensorType.TYPE_GAS;
	}

	@Override
	public boolean isWaterSensor() {
		return type == SensorType.TYPE_WATER;
	}

	@Override
	public boolean isExcluded() {
		// Section.isEmpty and Section.calcCondition both skip excluded sensors.
		return (type == SensorType.TYPE_NOT_DEF)
				|| (type == SensorType.TYPE_UNKNOWN)
				|| (type == SensorType.UNKNOWN);
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#getDeviceId()
	 */
	@Override
	public long getDeviceId() {
		return deviceID;
	}

	/*
	 * (non-Javadoc)
	 * @see kros.common.interfaces.ISensor#setDeviceId()
	 */
	@Override
	public ISensor setDeviceId(long deviceID) {

		if (this.deviceID != deviceID) {
			setActualized(true);
		}

		this.deviceID = deviceID;
		return this;
	}

	public ISensor update() throws Exception
	{
		// If updateDB got no id, the sensor is not registered and the actualized bit stays set, so
		// the next signalUpdate retries.
		updateDB();
		if (id < 0) {
			return this;
		}
		DBCore.getSensors().put(id, this);

		setActualized(false);

		// The bit is already cleared by now, so an exception from this section lookup reaches the
		// caller but does not cause a rewrite on the next signalUpdate. Every section of the
		// device whose index equals sectionIndex is queued.
		for(ISection sec : ((IDevice)(DBCore.getDevices().get(deviceID))).getSections())
			if(sec.getIndex() == sectionIndex)
				NetFactoryGate.getInstance().getChangedSections().add(sec.getId());

		return this;
	}

	public ISensor updateDB()
	{
		try {
			// A negative id selects the INSERT. Both statements take parameters 1 to 9 in the same
			// order, and the UPDATE binds the id as parameter 10.
			try (final PreparedStatement ps = DB.connect("sensor").prepareStatement(
					id >= 0 ?
					"UPDATE sensors SET" +
							" id_device = ?" +						// 1 - ID девайса, к которому относится сенсор
							", index = ?" +							// 2 - Индекс сенсора
							", type = ?" +							// 3 - тип сенсора
							", status = ?" +						// 4 - Статус сенсора
							", delay = ?" +							// 5 - Целое число - время до срабатывания реакции
							", section_index = ?" +					// 6 - Целое число - индекс секции, к которой относится сенсор
							", extender_index = ?" +				// 7 - индекс расширителя, к которому он привязан
							", description = ?" +					// 8 - Строковое описание сенсора
							", flags = ?" +							// 9 - Текущие флаги
							" WHERE id = ?"
							:
					"INSERT INTO sensors (" +
							"id_device" +
							", index" +
							", type" +
							", status" +
							", delay" +
							", section_index" +
							", extender_index" +
							", description" +
							", flags" +
							") VALUES (?,?,?,?,?,?,?,?,?);",
					Statement.RETURN_GENERATED_KEYS)) {

				ps.setLong(1, deviceID);								// 1 - ID прибора, к которому относится сенсор
				ps.setInt(2, index);									// 2 - Индекс сенсора
				ps.setString(3, type.toString());						// 3 - тип сенсора
				ps.setString(4, status.toString());						// 4 - Статус сенсора
				ps.setLong(5, delay);									// 5 - Целое число - время до срабатывания реакции
				ps.setInt(6, sectionIndex);								// 6 - Целое число - индекс секции, к которой относится сенсор
				ps.setInt(7, extenderIndex);							// 7 - индекс расширителя, к которому он привязан
				ps.setString(8, description);							// 8 - Строковое описание сенсора
				ps.setInt(9, flags);									// 9 - Текущие флаги

				if (id >= 0) {
					ps.setLong(10, id);
					ps.executeUpdate();
				} else {
					ps.executeUpdate();
					final ResultSet rs = ps.getGeneratedKeys();
					if (rs.next()) {
						id = rs.getLong(1);
					}
				}
			}
			// Any exception, including one from the commit, is only logged; after a failed insert
			// the id stays negative.
			DB.connect("sensor").commit();
		} catch (final Exception ex) {
			Log.log("server", "Sensors").error(ex);
		}
		return this;
	}

	public static List<Sensor> list() throws SQLException {
		final List<Sensor> list = new ArrayList<Sensor>();
		{
			try (final Statement st = DB.connect("sensor").createStatement()) {
				final ResultSet rs = st.executeQuery("SELECT * FROM sensors ORDER BY id");
				while (rs.next()) {
					list.add(new Sensor().construct(rs));
				}
			}
		}
		return list;
	}

	public Sensor construct(ResultSet rs) throws SQLException {
		this.id = rs.getLong("id");
		this.deviceID = rs.getLong("id_device");
		this.index = rs.getInt("index");
		// An unknown or null type or status name makes valueOf throw, and that row is not loaded.
		this.type = SensorType.valueOf(rs.getString("type"));
		this.status = SensorStatus.valueOf(rs.getString("status"));
		this.delay = rs.getLong("delay");
		this.sectionIndex = rs.getInt("section_index");
		this.extenderIndex = rs.getInt("extender_index");
		this.description = rs.getString("description");
		// The flags restore the blocked, radio and actualized bits just as they were stored.
		this.flags = rs.getInt("flags");

		return this;
	}

	@Override
	public Timer getTimer() {
		return timer;
	}

	@Override
	public ISensor setTimer(Timer timer) {
		this.timer = timer;
		return this;
	}

	@Override
	public boolean isRadioSensor() {
		return ((flags & FLAG_RADIO) != 0);
	}

	@Override
	public ISensor setRadioSensor(boolean on) {
		if (on) {
			flags |= FLAG_RADIO;
		} else {
			flags &= ~FLAG_RADIO;
		}
		return this;
	}

	public Long delete() throws SQLException {
		try (final Statement st = DB.connect("sensor").createStatement()) {
			// Only the row is deleted; the object and its DBCore entry stay, and the id is
			// returned.
			st.executeUpdate("DELETE FROM sensors WHERE id = " + this.id);
		}
		return this.id;
	}

}
