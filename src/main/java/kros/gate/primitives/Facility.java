/*
 * Holds one facility record, tracks unsaved changes in a bit of the flags field, and reads and
 * writes rows of the facilities table. The setters mark the record as changed. signalUpdate then
 * calls update, and only when something changed. update saves through updateDB, caches the object
 * in DBCore's facility map under its id and clears the changed bit. list and construct build
 * objects from database rows.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kros.common.interfaces.IFacility;
import kros.common.interfaces.ISection;
import kros.common.primitives.Address;
import kros.common.primitives.Location;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;

/**
 * Объект (здание), к которому относятся разделы
 */
public class Facility implements IFacility, Serializable {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Bit masks in flags: 1 means unsaved changes and 2 means blocked. Both bits are stored
	 * together in the flags column.
	 */
	private static final int	FLAG_ACTUALIZED		= 1;
	private static final int	FLAG_BLOCKED		= 1 << 1;

	// ID объекта
	protected long				id					= -1;

	// Номер объекта
	protected String			number				= "";

	// Описание
	protected String			description			= "";

	// Примечание
	protected String			remark				= "";

	// Тип объекта
	protected String			type				= "";

	// Координаты
	protected Location			location			= null;

	// Адрес
	protected Address			address				= null;

	// Текущие флаги
	protected int				flags				= FLAG_ACTUALIZED;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getNumber() {
		return number;
	}

	@Override
	public void setNumber(String value) {
		// A value equal to the current one leaves the changed bit as it is.
		if (!number.equals(value)) {
			setActualized(true);
		}
		this.number = value;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String value) {
		if (!description.equals(value)) {
			setActualized(true);
		}
		this.description = value;
	}

	@Override
	public String getRemark() {
		return remark;
	}

	@Override
	public void setRemark(String value) {
		if (!remark.equals(value)) {
			setActualized(true);
		}
		this.remark = value;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String value) {
		if (!type.equals(value)) {
			setActualized(true);
		}
		this.type = value;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public void setLocation(Location value) {
		// No comparison is made here, so any call marks the facility changed, even one with the
		// same value.
		setActualized(true);
		this.location = value;
	}

	@Override
	public Address getAddress() {
		return address;
	}

	@Override
	public void setAddress(Address value) {
		setActualized(true);
		this.address = value;
	}

	/*
	 * Разделы объекта
	 */
	@Override
	public List<ISection> getSections() throws SQLException {
		final List<ISection> list = new ArrayList<>();
		// Scans every cached section and keeps those whose facility id matches this id.
		for (ISection s : DBCore.getSections().values()) {
			if (s.getFacilityId() == id) {
				list.add(s);
			}
		}
		return list;
	}

	@Override
	public boolean isBlocked() {
		return (flags & FLAG_BLOCKED) != 0;
	}

	@Override
	public IFacility setBlocked(boolean yes) {
		// The changed bit is set only when the blocked state actually flips.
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
	public boolean isActualized() {
		return (flags & FLAG_ACTUALIZED) != 0;
	}

	@Override
	public IFacility setActualized(boolean yes) {
		if (yes) {
			flags |= FLAG_ACTUALIZED;
		} else {
			flags &= ~FLAG_ACTUALIZED;
		}
		return this;
	}

	@Override
	public IFacility signalUpdate() throws Exception {
		// Without unsaved changes the database is not touched.
		if (isActualized()) {
			update();
		}
		return this;
	}

	public IFacility update() throws Exception {
		updateDB();
		// When no key came back, the id stays negative. The object is then not cached and stays
		// marked changed, so a later signalUpdate tries again.
		if (id < 0) {
			return this;
		}
		DBCore.getFacilities().put(id, this);
		// This is cleared after updateDB, so the stored flags value still has bit 1 set.
		setActualized(false);
		return this;
	}

	public IFacility updateDB() {
		try {
			// A negative id means a new row, which gets an INSERT with nine parameters. Otherwise
			// an UPDATE binds the id as parameter ten. Both statements share the order of
			// parameters 1 to 9.
			try (final PreparedStatement ps = DB.connect("facility").prepareStatement(
					id >= 0 ?
					"UPDATE facilities SET number = ?, description = ?, remark = ?, type = ?, latitude = ?,"
							+ " longitude = ?, location_source = ?, address = ?, flags = ? WHERE id = ?"
							:
					"INSERT INTO facilities (number, description, remark, type, latitude, longitude,"
							+ " location_source, address, flags) VALUES (?,?,?,?,?,?,?,?,?);",
					Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, number);
				ps.setString(2, description);
				ps.setString(3, remark);
				ps.setString(4, type);
				if (location != null) {
					ps.setDouble(5, location.getLatitude());
					ps.setDouble(6, location.getLongitude());
					ps.setString(7, location.getSource());
				} else {
					// Storing all three as NULL makes construct read the row back with no
					// location.
					ps.setNull(5, Types.DOUBLE);
					ps.setNull(6, Types.DOUBLE);
					ps.setNull(7, Types.VARCHAR);
				}
				if (address != null) {
					ps.setString(8, address.getText());
				} else {
					ps.setNull(8, Types.VARCHAR);
				}
				ps.setInt(9, flags);

				if (id >= 0) {
					ps.setLong(10, id);
					ps.executeUpdate();
				} else {
					ps.executeUpdate();
					final ResultSet rs = ps.getGeneratedKeys();
					if (rs.next()) {
						// The generated key becomes the id, so later saves take the UPDATE branch.
						id = rs.getLong(1);
					}
				}
			}
			// Any failure, the commit included, is logged and swallowed, so callers never get an
			// exception from here.
			DB.connect("facility").commit();
		} catch (final Exception ex) {
			Log.log("server", "Facilities").error(ex);
		}
		return this;
	}

	public static List<Facility> list() throws SQLException {
		final List<Facility> list = new ArrayList<>();
		try (final Statement st = DB.connect("facility").createStatement()) {
			final ResultSet rs = st.executeQuery("SELECT * FROM facilities ORDER BY id");
			while (rs.next()) {
				list.add(new Facility().construct(rs));
			}
		}
		return list;
	}

	public Facility construct(ResultSet rs) throws SQLException {
		this.id = rs.getLong("id");
		this.number = rs.getString("number");
		this.description = rs.getString("description");
		this.remark = rs.getString("remark");
		this.type = rs.getString("type");
		final double latitude = rs.getDouble("latitude");
		// wasNull applies only to the column read last, so it is checked right after each
		// getDouble. A location is built only when both latitude and longitude are non-NULL.
		final boolean noLatitude = rs.wasNull();
		final double longitude = rs.getDouble("longitude");
		if (!noLatitude && !rs.wasNull()) {
			this.location = new Location();
			this.location.setLatitude(latitude);
			this.location.setLongitude(longitude);
			this.location.setSource(rs.getString("location_source"));
		}
		final String addressText = rs.getString("address");
		if (addressText != null) {
			this.address = new Address(addressText);
		}
		this.flags = rs.getInt("flags");
		return this;
	}
}
