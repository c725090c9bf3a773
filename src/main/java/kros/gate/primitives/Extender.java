/*
 * Holds one extender record (its device, index, section, type, description and status flags with
 * change times) and keeps it in step with the `extenders` table and the shared extenders map in
 * DBCore. The setters mark the record dirty through the ACTUALIZED bit whenever a value really
 * changes. `signalUpdate` saves only when that bit is set. `update` writes the row through
 * `updateDB`, caches the object by id and clears the bit. `list` and `construct` rebuild objects
 * from stored rows, and `delete` removes the row by id.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kros.common.enums.ExtenderType;
import kros.common.exceptions.DeviceNotFoundException;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IExtender;
import kros.common.interfaces.ISensor;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;
import kros.gate.factory.Devices;

public class Extender implements IExtender, Serializable {

	/**
	 * Each constant is one bit of `flags`, so every status is set with `|=`, cleared with `&=
	 * ~mask` and tested with `& mask`; the bits can be combined freely.
	 */
	private final static int
		FLAG_ACTUALIZED						= 0x00_00_00_01,
		FLAG_BLOCKED						= 0x00_00_00_02,
		FLAG_BOX_OPENED						= 0x00_00_00_08,
		FLAG_LINK_FAULT						= 0x00_00_02_00,
		FLAG_RESERVED_POWER					= 0x00_00_04_00;

	protected long id							= -1;
	protected long deviceId						= -1;
	protected int index							= 0;
	protected int sectionIndex					= 0;
	protected ExtenderType type					= ExtenderType.Unknown;
	protected String description				= "";
	/**
	 * A new object starts with the ACTUALIZED bit set, so its first `signalUpdate` always saves it
	 * even if no setter was called.
	 */
	protected int flags							= FLAG_ACTUALIZED;
	/**
	 * The change times start at the epoch and are moved only by their setters on a real state
	 * change; they are never written to or read from the table.
	 */
	protected Date boxOpenedTime				= new Date(0l);
	protected Date reservedPowerTime			= new Date(0l);
	protected Date linkFaultTime				= new Date(0l);

	@Override public int getIndex()											{ return index; }
	@Override public ExtenderType getType()									{ return type; }
	@Override public int getSectionIndex()									{ return sectionIndex; }
	@Override public boolean isActualized()									{ return (flags & FLAG_ACTUALIZED) != 0; }
	/**
	 * Saves only when the dirty bit is set, so repeated calls without changes do no database work.
	 */
	@Override public IExtender signalUpdate() throws Exception 				{ if (isActualized()) update(); return this; }
	@Override public boolean isBlocked()									{ return (flags & FLAG_BLOCKED) != 0; }
	@Override public String getDescription()								{ return description; }
	@Override public long getDeviceId()										{ return deviceId; }
	@Override public boolean isBoxOpened()									{ return	(flags & FLAG_BOX_OPENED) != 0; }
	@Override public Date getBoxOpenedTime()								{ return boxOpenedTime; }
	@Override public boolean isReservedPower()								{ return (flags & FLAG_RESERVED_POWER) != 0; }
	@Override public Date getReservedPowerTime()							{ return reservedPowerTime; }
	@Override public boolean isLinkFault()									{ return (flags & FLAG_LINK_FAULT) != 0; }
	@Override public Date getLinkFaultTime()								{ return linkFaultTime; }

	/**
	 * Every setter here follows the same pattern: it marks the record dirty only when the new
	 * value differs, so setting the same value twice leaves a clean record clean.
	 */
	@Override
	public IExtender setIndex(int index) {
		if (this.index != index) setActualized(true);
		this.index = index;
		return this;
	}

	@Override
	public IExtender setType(ExtenderType type) {
		if (this.type != type) setActualized(true);
		this.type = type;
		return this;
	}

	@Override
	public IExtender setSectionIndex(int index) {
		if (sectionIndex != index) setActualized(true);
		sectionIndex = index;
		return this;
	}

	/**
	 * Unlike the other setters, this one changes only the dirty bit with no comparison, and
	 * `update` relies on it to clear that bit after saving.
	 */
	@Override
	public IExtender setActualized(boolean yes) {
		if (yes)
			flags |= FLAG_ACTUALIZED;
		else
			flags &= ~FLAG_ACTUALIZED;
		return this;
	}

	@Override
	public IExtender setBlocked(boolean yes) {
		if (isBlocked() != yes) setActualized(true);
		if (yes)
			flags |= FLAG_BLOCKED;
		else
			flags &= ~FLAG_BLOCKED;
		return this;
	}

	@Override
	public IExtender setDescription(String description) {
		if (!this.description.equals(description)) setActualized(true);
		this.description = description;
		return this;
	}

	/**
	 * Returns true unless the owning device has a sensor that is not excluded and whose section
	 * index equals this extender's `index`. For example, with sensors in sections 1 and 2 and this
	 * index 2, the result is false unless the section-2 sensor is excluded.
	 */
	@Override
	public boolean isEmpty() {
		// Starts as true, so a missing device or any exception during the scan also gives true.
		boolean empty = true;
		try {
			IDevice dev = Devices.getInstance().get(deviceId);
			Iterator<?> iterator = dev.getSensors().iterator();
			while (iterator.hasNext()) {
				ISensor s = (ISensor) iterator.next();
				if (s.getSectionIndex() == index) {
					if (!s.isExcluded()) {
						empty = false;
						break;
					}
				}
			}
		} catch (DeviceNotFoundException ignored) {
		} catch (Exception ignored) {
		}
		return empty;
	}

	@Override
	public IExtender setDeviceId(long deviceID) {
		if (deviceId != deviceID) setActualized(true);
		deviceId = deviceID;
		return this;
	}

	/**
	 * The time is taken only on a real change of state, so it keeps the moment of the last open or
	 * close, not of the last call; the reserved-power and link-fault setters below behave the same
	 * way.
	 */
	@Override
	public IExtender setBoxOpened(boolean yes) {
		if (isBoxOpened() != yes) {
			setActualized(true);
			this.boxOpenedTime = new Date(System.currentTimeMillis());
		}
		if (yes)
			flags |= FLAG_BOX_OPENED;
		else
			flags &= ~FLAG_BOX_OPENED;
		return this;
	}

	@Override
	public IExtender setReservedPower(boolean yes) {
		if (isReservedPower() != yes) {
			setActualized(true);
			this.reservedPowerTime = new Date(System.currentTimeMillis());
		}
		if (yes)
			flags |= FLAG_RESERVED_POWER;
		else
			flags &= ~FLAG_RESERVED_POWER;
		return this;
	}

	@Override
	public IExtender setLinkFault(boolean yes) {
		if (isLinkFault() != yes)
		{
			setActualized(true);
			this.linkFaultTime = new Date(System.currentTimeMillis());
		}
		if (yes)
			flags |= FLAG_LINK_FAULT;
		else
			flags &= ~FLAG_LINK_FAULT;
		return this;
	}

	/**
	 * Writes the row first and needs its id before caching, because the shared map is keyed by id.
	 */
	public IExtender update() throws Exception {
		updateDB();
		// A negative id means the insert failed or returned no key; the object stays dirty, so a
		// later `signalUpdate` tries again.
		if (id < 0) {
			return this;
		}
		DBCore.getExtenders().put(id, this);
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


	/**
	 * Chooses UPDATE for a stored record (id >= 0) and INSERT for a new one, with the same six
	 * values bound in the same order in both cases.
	 */
	public IExtender updateDB() {
		try {
			Connection connection = DB.connect("extender");
			try (PreparedStatement ps = connection
					.prepareStatement(
							id >= 0 ? "UPDATE extenders SET id_device = ?, index = ?, section_index = ?, type = ?, description = ?, flags = ? WHERE id = ?"
									: "INSERT INTO extenders (id_device, index, section_index, type, description, flags) VALUES (?,?,?,?,?,?);",
							Statement.RETURN_GENERATED_KEYS)) {
				ps.setLong(1, deviceId);
				ps.setInt(2, index);
				ps.setInt(3, sectionIndex);
				ps.setString(4, type.toString());
				ps.setString(5, description);
				ps.setInt(6, flags);
				// Only the UPDATE has a seventh parameter, the id used in its WHERE clause.
				if (id >= 0) {
					ps.setLong(7, id);
					ps.executeUpdate();
				} else {
					ps.executeUpdate();
					// After an INSERT, the generated key becomes this object's id, so later saves
					// take the UPDATE branch.
					ResultSet rs = ps.getGeneratedKeys();
					if (rs.next()) {
						id = rs.getLong(1);
					}
				}
			}
			DB.connect("extender").commit();
		}
		catch(Exception ex) {
			// Failures are logged and not rethrown, so callers learn of them only through an id
			// that is still negative after an insert.
			Log.log("server", "Extender").error(ex);
		}
		return this;
	}

	/**
	 * Builds one fresh object per row, in id order.
	 */
	public static List<Extender> list() throws SQLException {
		List<Extender> list = new ArrayList<>();
		Connection connection = DB.connect("extender");
		try (Statement st = connection.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT * FROM extenders ORDER BY id");
			while (rs.next()) {
				list.add(new Extender().construct(rs));
			}
		}
		return list;
	}

	/**
	 * Loads the stored flags as they are, including the ACTUALIZED bit, while the change times
	 * keep their epoch defaults.
	 */
	public Extender construct(ResultSet rs) throws SQLException {
		id					= rs.getLong("id");
		deviceId			= rs.getLong("id_device");
		index				= rs.getInt("index");
		// `valueOf` throws IllegalArgumentException when the stored text names no ExtenderType
		// constant, and that stops the whole `list` call.
		type				= ExtenderType.valueOf(rs.getString("type"));
		sectionIndex		= rs.getInt("section_index");
		description			= rs.getString("description");
		flags				= rs.getInt("flags");
		return this;
	}

	public Long delete() throws SQLException {
		Connection connection = DB.connect("extender");
		try (Statement st = connection.createStatement()) {
			st.executeUpdate("DELETE FROM extenders WHERE id = " + id);
		}
		return id;
	}

}
