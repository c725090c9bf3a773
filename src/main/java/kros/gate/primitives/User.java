/*
 * Represents one user account: login, password hash, profile fields, timestamps, role, bit flags
 * and a set of permission ids. construct fills an instance from one users row and loads its
 * permission ids through Permission.list, and list builds one instance per row. update saves the
 * row, inserting when id is negative and updating otherwise. If the user then has an id, update
 * syncs users_permissions with the in-memory set, stores the object in DBCore's user map and asks
 * NetFactoryGate to refresh its user store. Database errors during saving are logged rather than
 * thrown.
 */
package kros.gate.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kros.common.interfaces.IKrosGateUser;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;
import kros.gate.http.NetFactoryGate;

public class User implements IKrosGateUser {

	/**
	 * Bits packed into flags, each tested with a mask and set or cleared without touching the
	 * other bits; for example flags 0x8003 means deleted, superuser and web-arm user all at once.
	 */
	private final static int FLAG_DELETED = 0x8000;
	private final static int FLAG_SUPERUSER = 0x0001;
	private final static int FLAG_WEBARMUSER = 0x0002;

	/**
	 * -1 marks a user not yet stored; updateDB inserts while id is negative and then takes the
	 * generated key as the id.
	 */
	protected long id = -1L;
	protected String login = "";
	protected String md5Password = "";
	protected String name = "";
	protected String timezone = "";
	protected long roleID = -1;
	protected String email = "";
	protected Date time = new Date();
	protected Date created = new Date();
	protected Date updated = new Date();
	/**
	 * null means no UUID; it is saved as an empty string, and a blank column reads back as null.
	 */
	protected UUID uuid = null;
	/**
	 * Wanted permission ids for this user; updatePermissions makes the users_permissions rows
	 * match this set.
	 */
	protected Set<Long> permissions = new HashSet<>();
	protected String token = "";
	protected int flags = 0;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public User setId(long userID) {
		id = userID;
		return this;
	}

	@Override
	public String getLogin() {
		return login;
	}

	@Override
	public User setLogin(String login) {
		this.login = login;
		return this;
	}

	@Override
	public String getMd5Password() {
		return md5Password;
	}

	@Override
	public User setMd5Password(String md5Password) {
		this.md5Password = md5Password;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public User setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getTimeZone() {
		return timezone;
	}

	@Override
	public User setTimeZone(String timezone) {
		this.timezone = timezone;
		return this;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public User setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	@Override
	public long getRoleID() {
		return roleID;
	}

	@Override
	public User setRoleID(long roleID) {
		this.roleID = roleID;
		return this;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public User setEmail(String email) {
		this.email = email;
		return this;
	}

	@Override
	public boolean isDeleted() {
		return (flags & FLAG_DELETED) != 0;
	}

	@Override
	public void setDeleted(boolean on) {
		if (on) {
			flags |= FLAG_DELETED;
		} else {
			flags &= ~FLAG_DELETED;
		}
	}

	@Override
	public Date getCreated() {
		return created;
	}

	@Override
	public User setCreated(Date created) {
		this.created = created;
		return this;
	}

	@Override
	public Date getLastActivity() {
		return time;
	}

	@Override
	public User setLastActivity(Date time) {
		this.time = time;
		return this;
	}

	@Override
	public Date getUpdated() {
		return updated;
	}

	@Override
	public User setUpdated(Date updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public UUID getUuid() {
		return uuid;
	}

	@Override
	public User setUuid(UUID uuid) {
		this.uuid = uuid;
		return this;
	}

	/**
	 * Reads every users row in id order, building each User through construct, so each one also
	 * loads its permission ids.
	 */
	public static List<User> list() throws SQLException {
		List<User> list = new ArrayList<>();
		try (Statement st = DB.connect("user").createStatement()) {
			ResultSet rs = st.executeQuery("SELECT * FROM users ORDER BY id");
			while (rs.next()) {
				list.add(new User().construct(rs));
			}
		}
		return list;
	}

	/**
	 * Copies one row into this object and returns it, turning each Timestamp column into a Date. A
	 * blank uuid gives null, otherwise it is parsed. Permission ids are added to the set already
	 * held rather than replacing it.
	 */
	public User construct(ResultSet rs) throws SQLException {
		id = rs.getLong("id");
		login = rs.getString("login");
		md5Password = rs.getString("password");
		name = rs.getString("name");
		time = new Date(rs.getTimestamp("time").getTime());
		created = new Date(rs.getTimestamp("created").getTime());
		updated = new Date(rs.getTimestamp("updated").getTime());
		roleID = rs.getLong("id_role");
		timezone = rs.getString("time_zone");
		email = rs.getString("email");
		uuid = rs.getString("uuid").trim().isEmpty() ? null
				: UUID.fromString(rs.getString("uuid"));
		token = rs.getString("token");
		flags = rs.getInt("flags");

		List<Long> perms = Permission.list(id);
		if (!perms.isEmpty()) {
			permissions.addAll(Permission.list(id));
		}

		return this;
	}

	/**
	 * Both SQL forms share the first twelve parameters in the same order; only the update form
	 * uses the id as parameter 13. After an insert the generated key becomes the id, so the next
	 * call updates that row. Any exception is logged, and the id then stays as it was, -1 for a
	 * failed insert.
	 */
	public User updateDB() {
		try {
			try (PreparedStatement ps = DB.connect("user").prepareStatement(
					id >= 0
							? "UPDATE users SET login = ?, password = ?, name = ?, time = ?, created = ?, updated = ?, id_role = ?, time_zone = ?, email = ?, uuid = ?, token = ?, flags = ? WHERE id = ?"
							: "INSERT INTO users (login, password, name, time, created, updated, id_role, time_zone, email, uuid, token, flags)"
									+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?);",
					Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, login);
				ps.setString(2, md5Password);
				ps.setString(3, name);
				ps.setTimestamp(4, new Timestamp(time.getTime()));
				ps.setTimestamp(5, new Timestamp(created.getTime()));
				ps.setTimestamp(6, new Timestamp(updated.getTime()));
				ps.setLong(7, roleID);
				ps.setString(8, timezone);
				ps.setString(9, email);
				ps.setString(10, uuid == null ? "" : uuid.toString());
				ps.setString(11, token);
				ps.setInt(12, flags);
				if (id >= 0) {
					ps.setLong(13, id);
					ps.executeUpdate();
				} else {
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if (rs.next()) {
						id = rs.getLong(1);
					}
				}
			}
			DB.connect("user").commit();
		} catch (Exception ex) {
			Log.log("server", "user").error(ex);
		}
		return this;
	}

	/**
	 * The row is saved first so that a new user has an id before it gets permission rows and a map
	 * entry; if the id is still negative, the rest is skipped.
	 */
	@Override
	public void update() {

		updateDB();
		if (id < 0) {
			return;
		}
		updatePermissions();
		DBCore.getUsers().put(id, this);

		NetFactoryGate.getInstance().refreshUserStore();
	}

	@Override
	public Set<Long> getPermissions() {
		return permissions;
	}

	/**
	 * Fills the set already held instead of keeping the caller's set.
	 */
	@Override
	public User setPermissions(Set<Long> permissions) {
		this.permissions.clear();
		this.permissions.addAll(permissions);
		return this;
	}

	@Override
	public User setPermission(Long permission) {
		permissions.add(permission);
		return this;
	}

	/**
	 * Compares the stored ids with the in-memory set. For example, stored {1,2} and set {2,3}
	 * inserts 3 and deletes 1. Each change is committed on its own, so when an error is logged,
	 * the changes made before it stay saved.
	 */
	private User updatePermissions() {

		try {
			List<Long> currentPermissions = Permission.list(id);

			for (Long permissionID : permissions) {
				if (!currentPermissions.contains(permissionID)) {
					// add permission for user
					try (PreparedStatement ps = DB.connect("permission")
							.prepareStatement(
									"INSERT INTO users_permissions (id_user, id_permission) VALUES (?,?);")) {
						ps.setLong(1, id);
						ps.setLong(2, permissionID);

						ps.executeUpdate();
					}
					DB.connect("permission").commit();
				}
			}

			// Second pass: stored ids no longer in the set are removed.
			for (Long permissionID : currentPermissions) {
				if (!permissions.contains(permissionID)) {
					// delete permission for user
					try (Statement st = DB.connect("user").createStatement()) {
						st.executeUpdate(
								"DELETE FROM users_permissions WHERE id_user= '"
										+ id + "' AND id_permission= '"
										+ permissionID + "'");
					}
					DB.connect("permission").commit();
				}
			}
		} catch (Exception ex) {
			Log.log("server", "user_permissions").error(ex);
		}

		return this;
	}

	@Override
	public boolean isSuperUser() {
		return (flags & FLAG_SUPERUSER) != 0;
	}

	@Override
	public void setSuperUser(boolean on) {
		if (on) {
			flags |= FLAG_SUPERUSER;
		} else {
			flags &= ~FLAG_SUPERUSER;
		}
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public IKrosGateUser setToken(String token) {
		this.token = token;
		return this;
	}

	@Override
	public boolean isWebArmUser() {
		return (flags & FLAG_WEBARMUSER) != 0;
	}

	@Override
	public void setWebArmUser(boolean on) {
		if (on) {
			flags |= FLAG_WEBARMUSER;
		} else {
			flags &= ~FLAG_WEBARMUSER;
		}
	}
}
