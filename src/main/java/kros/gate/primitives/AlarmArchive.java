/*
 * A single alarm archive record mapped to the alarm_archive table. An id of -1 marks a record that
 * has not been stored yet. updateDB() writes it with INSERT or UPDATE depending on the id, commits
 * on the "alarmArchive" connection, and logs errors instead of throwing them. update() also caches
 * the record in DBCore's alarm archive map once it has an id. list() and construct() read rows
 * back, with the newest id first.
 */
package kros.gate.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kros.common.interfaces.IAlarmArchive;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;

public class AlarmArchive implements IAlarmArchive {
	
	/**
	 * A negative id makes updateDB insert, and a zero or positive id makes it update the row with
	 * that id.
	 */
	protected long		id = -1;
	protected String 	deviceNumber = "";
	protected long		envelopeID = -1;
	/**
	 * Both times default to the moment the object is created.
	 */
	protected Date 		abortTime = new Date(System.currentTimeMillis());
	protected Date 		startTime = new Date(System.currentTimeMillis());
	protected String 	user = "";
	protected int 		flags = 0;
	
	public AlarmArchive() {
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
	public String getDeviceNumber() {
		return deviceNumber;
	}

	@Override
	public void setDeviceNumber(String number) {
		this.deviceNumber = number;
	}

	@Override
	public long getEnvelopeId() {
		return envelopeID;
	}

	@Override
	public void setEnvelopeId(long id) {
		this.envelopeID = id;
	}

	@Override
	public Date getAbortTime() {
		return this.abortTime;
	}

	@Override
	public void setAbortTime(Date date) {
		this.abortTime = date;
	}

	@Override
	public Date getStartTime() {
		return this.startTime;
	}

	@Override
	public void setStartTime(Date date) {
		this.startTime = date;
		
	}

	@Override
	public String getUser() {
		return this.user;
	}

	@Override
	public void setUser(String user) {
		this.user = user;		
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public void setFlags(int flags) {
		this.flags = flags;
	}

	public IAlarmArchive update() throws Exception {		
		this.updateDB();		
		// If the insert failed, the id is still negative and the record is not cached.
		if (this.id < 0) {
			return this;
		}
		DBCore.getAlarmArchive().put(this.id, this);
		return this;
	}

	public IAlarmArchive updateDB() {
        try {
            // Parameters 1 to 6 line up with the column lists of both statements, and parameter 7
            // is the WHERE id used only by UPDATE.
            try (PreparedStatement ps = DB.connect("alarmArchive").prepareStatement(
            		(this.id >= 0 ? "UPDATE alarm_archive SET abort_time = ?, start_time = ?, number_device = ?, user = ?, id_envelope = ?, flags = ? WHERE id = ?" :
            				"INSERT INTO alarm_archive (abort_time, start_time, number_device, user, id_envelope, flags) VALUES (?,?,?,?,?,?);"), Statement.RETURN_GENERATED_KEYS)) {
    				ps.setTimestamp(1, new Timestamp(this.abortTime.getTime()));
    				ps.setTimestamp(2, new Timestamp(this.startTime.getTime()));
    				ps.setString(3, this.deviceNumber);
    				ps.setString(4, this.user);
    				ps.setLong(5, this.envelopeID);
    				ps.setInt(6, this.flags);
                if (this.id >= 0) {
                    ps.setLong(7, this.id);
					ps.executeUpdate();
                } else {
					ps.executeUpdate();
                    // The first generated key becomes the id. For example, a fresh record with id
                    // -1 inserted as row 42 takes id 42, and later calls go down the UPDATE path.
                    ResultSet rs = ps.getGeneratedKeys();
                    if (rs.next()) {
                        this.id = rs.getLong(1);
                    }
                }
            }
	        // The commit runs on the same named connection after the statement has been closed.
	        DB.connect("alarmArchive").commit();			
		} catch (Exception ex) {
			// Failures are only logged, so a caller sees a failed insert only through an id that
			// is still negative.
			Log.log("server", "Alarm Archive").error(ex);
		}
		return this;
	}

	public static List<AlarmArchive> list() throws SQLException {
		List<AlarmArchive> list = new ArrayList<AlarmArchive>();
		try (Statement st = DB.connect("alarmArchive").createStatement()) {
			ResultSet rs = st.executeQuery("SELECT * FROM alarm_archive ORDER BY id DESC");
			while (rs.next()) {
				list.add(new AlarmArchive().construct(rs));
			}
		}
		return list;
	}
	
	public AlarmArchive construct(ResultSet rs) throws SQLException {
		this.id = rs.getLong("id");
		// Timestamps are copied into plain Date values, and both columns must be non-null for
		// getTime() to succeed.
		this.abortTime = new Date(rs.getTimestamp("abort_time").getTime());
		this.startTime = new Date(rs.getTimestamp("start_time").getTime());
		this.deviceNumber = rs.getString("number_device");
		this.user = rs.getString("user");
		this.envelopeID = rs.getLong("id_envelope");
		this.flags = rs.getInt("flags");

		return this;
	}
	
}
