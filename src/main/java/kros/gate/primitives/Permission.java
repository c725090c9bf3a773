/*
 * Holds one permission as an id, a name and an int of flags, with setters that return the same
 * object for chaining. The static list() loads every row of the permissions table through
 * construct, and list(userID) returns only the permission ids linked to one user. Both open their
 * connection with DB.connect("permission").
 */
package kros.gate.primitives;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kros.common.interfaces.IPermission;
import kros.gate.factory.DB;

public class Permission implements IPermission {

	/**
	 * These stay at -1, empty and zero until construct or a setter replaces them.
	 */
	protected long id									= -1;
	protected String name								= "";
	protected int flags									= 0;

	@Override public Long getID()																{ return id; }
	@Override public String getName()															{ return name; }
	@Override public int getFlags()																{ return flags; }

	@Override
	public IPermission setID(Long id) {
		// The Long argument is unboxed for the comparison, so a null id throws
		// NullPointerException.
		if (this.id != id) this.id = id;
		return this;
	}

	@Override
	public IPermission setName(String name) {
		if (!this.name.equals(name)) this.name = name;
		return this;
	}

	@Override
	public IPermission setFlags(int flags) {
		if (this.flags != flags) this.flags = flags;
		return this;
	}

	public static List<IPermission> list() throws SQLException {
		List<IPermission> list = new ArrayList<>();
		Connection connection = DB.connect("permission");
		try (Statement st = connection.createStatement()) {
			// Rows arrive in ascending id order, so list positions follow ids; each row fills a
			// fresh Permission.
			ResultSet rs = st.executeQuery("SELECT * FROM permissions ORDER BY id");
			while (rs.next()) {
				list.add(new Permission().construct(rs));
			}
		}
		return list;
	}

	public static List<Long> list(long userID) throws SQLException {
		List<Long> list = new ArrayList<>();
		Connection connection = DB.connect("permission");
		try (Statement st = connection.createStatement()) {
			// Only id_permission is read, and a user with no rows yields an empty list.
			ResultSet rs = st.executeQuery("SELECT id_permission FROM users_permissions WHERE id_user= '" + userID + "'");
			while (rs.next()) {
				list.add(rs.getLong(1));
			}
		}
		return list;
	}

	/**
	 * Overwrites all three fields from the row rs currently points at, so the caller must have
	 * advanced rs with next(); a missing id, name or flags column throws SQLException.
	 */
	public IPermission construct(ResultSet rs) throws SQLException {
		id				= rs.getLong("id");
		name			= rs.getString("name");
		flags			= rs.getInt("flags");
		return this;
	}

}
