/*
 * Holds one hold entry (time, broadcast name, flags and an optional payload) and stores it in the
 * `holds` table and the shared holds map in DBCore. Setters set the ACTUALIZED bit on change.
 * `signalUpdate` then calls `update`, which writes through `updateDB`, caches the object by id and
 * clears the bit. The payload is stored as packed bytes only when it is an EnvelopeRecord, and
 * `construct` unpacks it back into one when rows are read by `list`.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kros.common.interfaces.IHold;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;

public class Hold implements IHold, Serializable {

	/**
	 * Both markers live in `flags` next to any other bits the caller sets, so `setFlags` values
	 * and these bits share one word.
	 */
	private final static int
		FLAG_PROCESSED							= 0x00_00_00_01,	
		FLAG_ACTUALIZED							= 0x00_00_80_00;	

	private long id								= -1;
	/**
	 * Defaults to the moment of construction; `construct` replaces it with the stored timestamp.
	 */
	private Date time							= new Date(System.currentTimeMillis()); 
	private String broadcastName 				= "";
	/**
	 * Starts at zero, so a new hold is not dirty until some setter changes a value.
	 */
	private int flags 							= 0;
	private Serializable data 					= null;
	
	@Override public long getId()											{ return id; }
	@Override public Date getTime()											{ return time; }
	@Override public String getBroadcastName()								{ return broadcastName;	}
	@Override public int getFlags()											{ return flags; }
	@Override public Serializable getData()									{ return data; }
	@Override public boolean isProcessed()									{ return (flags & FLAG_PROCESSED) != 0; }
	@Override public boolean isActualized()									{ return (flags & FLAG_ACTUALIZED) != 0; }

	@Override
	public IHold setId(long id) {
		if (this.id != id) setActualized(true);
		this.id = id;
		return this;
	}

	@Override
	public IHold setTime(Date time) {
		if (!this.time.equals(time)) setActualized(true);
		this.time = time;
		return this;
	}

	@Override
	public IHold setBroadcastName(String broadcastName) {
		if (!this.broadcastName.equals(broadcastName)) setActualized(true);
		this.broadcastName = broadcastName;
		return this;
	}

	/**
	 * Replaces the whole word, ACTUALIZED bit included, so after a change the dirty state follows
	 * that bit in the argument.
	 */
	@Override
	public IHold setFlags(int flags) {
		if (this.flags != flags) setActualized(true);
		this.flags = flags;
		return this;
	}

	@Override
	public IHold setData(Serializable data) {
		// Always marks the record dirty, because payloads are not compared.
		setActualized(true);
		this.data = data;
		return this;
	}

	@Override
	public IHold setProcessed(boolean on) {
		if (isProcessed() != on) setActualized(true);
		if (on)
			flags |= FLAG_PROCESSED;
		else
			flags &= ~FLAG_PROCESSED;
		return this;
	}

	@Override
	public IHold setActualized(boolean yes) {
		if (yes)
			flags |= FLAG_ACTUALIZED;
		else
			flags &= ~FLAG_ACTUALIZED;
		return this;
	}

	@Override
	public IHold signalUpdate() throws Exception {
		if (isActualized()) update();
		return this;
	}

	/**
	 * Needs a non-negative id before caching, since the holds map is keyed by id; with a negative
	 * id the object stays dirty.
	 */
	public void update() throws Exception {
		updateDB();
		if (id < 0) {
			return;
		}
		DBCore.getHolds().put(id, this);
		setActualized(false);
	}

	/**
	 * Uses the same choice as the extender save: UPDATE with the id bound fifth for a stored hold,
	 * INSERT for a new one, then reads the generated key.
	 */
	public Hold updateDB() {
		try {
			Connection connection = DB.connect("holds");
			try (PreparedStatement ps = connection.prepareStatement(id >= 0 
					? "UPDATE holds SET time = ?, broadcast_name = ?, flags = ?,data = ? WHERE id = ?"
					: "INSERT INTO holds (time, broadcast_name, flags, data) VALUES (?,?,?,?);"
				, Statement.RETURN_GENERATED_KEYS )) {
				ps.setTimestamp(1, new Timestamp(time.getTime()));
				ps.setString(2, broadcastName);
				ps.setInt(3, flags);
				// Only an EnvelopeRecord can be stored; it is packed into a byte buffer and
				// written as the `data` column.
				if (data instanceof EnvelopeRecord) {
					ByteBuffer buf = ((EnvelopeRecord)data).pack(null);
					ps.setBytes(4, buf.getBuffer());
				}
				else {
					// Any other payload is dropped from the object as well as from the row, so
					// after a save `getData` returns null for it.
					data = null;
					ps.setBytes(4, null);
				}
				if (id >= 0) {
					ps.setLong(5, id); 
					ps.executeUpdate();
				}
				else {
					ps.executeUpdate();
					ResultSet rs = ps.getGeneratedKeys();
					if (rs.next())
						id = rs.getLong(1);
				}
			}
			DB.connect("holds").commit();
		}
		catch(Exception ex) {
			// Errors are logged and not rethrown, leaving the id negative after a failed insert.
			Log.log("server", "Holds").error(ex);
		}
		return this;
	}

	public Hold deleteFromDB() throws SQLException
	{
        Connection c = DB.connect("holds");
        try (PreparedStatement st = c.prepareStatement("DELETE FROM holds WHERE id=?")) {
        	st.setLong(1, id);
        	st.executeUpdate();
        }
        return this;
	}
	
	public Hold construct(ResultSet rs) throws SQLException {
		id				= rs.getLong("id");
        time 			= new Date(rs.getTimestamp("time").getTime());
        broadcastName 	= rs.getString("broadcast_name");
        flags			= rs.getInt("flags");
        // Any failure while decoding the payload, such as a null column or bytes that do not
        // unpack, leaves `data` null instead of failing the whole row.
        try
		{
			ByteBuffer buf = new ByteBuffer(rs.getBytes("data"));
			EnvelopeRecord record = new EnvelopeRecord();
			record.apply(null, buf);
			this.data = record;
		} catch (Exception ex) {
			this.data = null;
		}
		return this;
	}

	/**
	 * Reads every hold row in id order into fresh objects through `construct`.
	 */
	public static List<Hold> list() throws SQLException {
		List<Hold> list = new ArrayList<>();
		Connection connection = DB.connect("holds");
		try (Statement st = connection.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT * FROM holds ORDER BY id");
			while (rs.next()) {
				list.add(new Hold().construct(rs));
			}
		}
		return list;
	}

}
