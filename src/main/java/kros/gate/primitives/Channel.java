/*
 * Holds one device channel's settings and fault state, and tracks unsaved changes with an
 * actualized bit in flags. Setters set that bit only when a value really changes. signalUpdate
 * then calls update, which writes through updateDB and, once the row has an id, puts the channel
 * in the DBCore channel cache and clears the bit. Parameters are not stored on the channel: they
 * live in the shared DBCore channel-parameter map, are matched by parent id and name, and are
 * saved through ChannelParameter. Receivers are picked by matching channel type, and list with
 * construct rebuilds channels from table rows.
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

import kros.common.enums.ChannelType;
import kros.common.enums.FaultStatus;
import kros.common.exceptions.ParameterNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IParameter;
import kros.common.interfaces.IReceiver;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;
import kros.gate.factory.Receivers;

/**
 * Channel instances class file.
 *
 */
public class Channel implements IChannel, Serializable {

  /**
   * Bit 0 of flags marks the channel as changed since its last save; isActualized and
   * setActualized touch only this bit and leave any other bits of flags as they are.
   */
  private static final int FLAG_ACTUALIZED = 1;
  protected long id;
  protected long deviceID;
  protected ChannelType type;
  protected FaultStatus faultStatus;
  protected long faultTimeout;
  protected long faultLinkTimeout;
  protected long faultMessagePeriod;
  protected long commandTimeout;
  protected int flags;
  protected Date faultStatusTime;
  protected Date lastPacketTime;

  {
    // An id of -1 means no database row yet, so updateDB will choose INSERT rather than UPDATE.
    id = -1;
    deviceID = -1;
    type = ChannelType.Unknown;
    faultStatus = FaultStatus.Unknown;
    // Both dates start non-null, so setLastPacketTime and updateDB can call getTime without null
    // checks.
    faultStatusTime = new Date(0);
    lastPacketTime = new Date(0);
    // Defaults work out to faultTimeout 120000, faultLinkTimeout 480000 and commandTimeout 30000.
    faultTimeout = 2 * 60 * 1000;
    faultLinkTimeout = 8 * 60 * 1000;
    faultMessagePeriod = 0;
    commandTimeout = 30 * 1000;
    // Starting with the actualized bit set means a new channel is written on its first
    // signalUpdate even if no setter changes anything.
    flags = FLAG_ACTUALIZED;
  }

  /**
   * This method provides channel type for inherited classes
   *
   * @return - channel type
   */
  @Override
  public ChannelType getType() {
    return type;
  }

  /**
   * Set channel type, for inherited classes
   *
   * @param type ChannelType of an entity
   * @return this channel
   */
  @Override
  public IChannel setType(ChannelType type) {
    // Comparing before assigning keeps an unchanged value from marking the channel dirty, which
    // would cause a needless database write.
    if (this.type != type) {
      setActualized(true);
    }
    this.type = type;
    return this;
  }

  @Override
  public Object getParameter(String key) throws ParameterNotFoundException, Exception {
    // Scans every cached channel parameter and returns the value of the first one whose parent id
    // and name both match.
    for (IParameter p : DBCore.getChannelParameters().values()) {
      if (p.getParentId() == this.id && p.getName().equals(key)) {
        return p.get();
      }
    }
    // A missing key raises an exception instead of returning null, so callers can tell absence
    // from a stored null.
    throw new ParameterNotFoundException(key);
  }

  @Override
  public IChannel setParameter(String key, Object value) throws Exception {
    boolean found = false;
    // There is no break here, so if several parameters share the name, every one of them gets the
    // value and is saved.
    for (IParameter p : DBCore.getChannelParameters().values()) {
      if (p.getParentId() == this.id && p.getName().equals(key)) {
        p.set(value);
        p.signalUpdate();
        found = true;
      }
    }
    if (!found) {
      // When no parameter matched, a new ChannelParameter is built, named, valued and parented to
      // this channel, then handed to signalUpdate so it can be stored and cached.
      new ChannelParameter().setName(key).set(value).setParentId(this.id).signalUpdate();
    }
    return this;
  }

  @Override
  public IChannel addParameter(IParameter parameter) throws Exception {
    // The caller's object is not re-parented: a new ChannelParameter is built from it and only
    // that new one is attached to this channel and saved.
    new ChannelParameter(parameter).setParentId(this.id).signalUpdate();
    return this;
  }

  @Override
  public IChannel removeParameter(String key) {
    IParameter x = null;
    // Only the first matching parameter is found and removed; any duplicates with the same name
    // remain.
    for (IParameter p : DBCore.getChannelParameters().values()) {
      if (p.getParentId() == this.id && p.getName().equals(key)) {
        x = p;
        break;
      }
    }
    if (x != null) {
      try {
        ((ChannelParameter)DBCore.getChannelParameters().get(x.getId())).delete();
      } catch (SQLException ex) {
        Log.log("server", "Channel parameter delete exception").error(ex);
      }
    }
    return this;
  }

  @Override
  public Date getLastPacketTime() {
    return lastPacketTime;
  }

  @Override
  public IChannel setLastPacketTime(Date lastPacketTime) {
    // The times are compared as milliseconds rather than by object identity; the argument must not
    // be null, because getTime is called on it.
    if (this.lastPacketTime.getTime() != lastPacketTime.getTime()) {
      setActualized(true);
    }
    this.lastPacketTime = lastPacketTime;
    return this;
  }

  @Override
  public boolean isActualized() {
    // For example, flags 3 gives 3 & 1 = 1, so true; flags 2 gives 0, so false.
    return (flags & FLAG_ACTUALIZED) != 0;
  }

  @Override
  public IChannel setActualized(boolean yes) {
    if (yes) {
      flags |= FLAG_ACTUALIZED;
    } else {
      // ~FLAG_ACTUALIZED clears only bit 0: flags 3 becomes 2.
      flags &= ~FLAG_ACTUALIZED;
    }
    return this;
  }

  @Override
  public IChannel signalUpdate() throws Exception {
    // When nothing has changed since the last save, no database write happens.
    if (isActualized()) {
      update();
    }
    return this;
  }

  @Override
  public FaultStatus getFaultStatus() {
    return faultStatus;
  }

  @Override
  public IChannel setFaultStatus(FaultStatus faultStatus) {
    if (this.faultStatus != faultStatus) {
      setActualized(true);
      // The timestamp moves only on a real change, so it records when the status last changed, not
      // when it was last set.
      faultStatusTime = new Date(System.currentTimeMillis());
    }
    this.faultStatus = faultStatus;
    return this;
  }

  @Override
  public Date getFaultStatusTime() {
    return faultStatusTime;
  }

  @Override
  public long getFaultTimeout() {
    return faultTimeout;
  }

  @Override
  public IChannel setFaultTimeout(long faultTimeout) {
    if (this.faultTimeout != faultTimeout) {
      setActualized(true);
    }
    this.faultTimeout = faultTimeout;
    return this;
  }

  @Override
  public long getFaultLinkTimeout() {
    return faultLinkTimeout;
  }

  @Override
  public IChannel setFaultLinkTimeout(long faultLinkTimeout) {
    if (this.faultLinkTimeout != faultLinkTimeout) {
      setActualized(true);
    }
    this.faultLinkTimeout = faultLinkTimeout;
    return this;
  }

  @Override
  public long getFaultMessagePeriod() {
    return faultMessagePeriod;
  }

  @Override
  public IChannel setFaultMessagePeriod(long faultMessagePeriod) {
    if (this.faultMessagePeriod != faultMessagePeriod) {
      setActualized(true);
    }
    this.faultMessagePeriod = faultMessagePeriod;
    return this;
  }

  @Override
  public long getCommandTimeout() {
    return commandTimeout;
  }

  @Override
  public IChannel setCommandTimeout(long commandTimeout) {
    if (this.commandTimeout != commandTimeout) {
      setActualized(true);
    }
    this.commandTimeout = commandTimeout;
    return this;
  }

  @Override
  public long getDeviceId() {
    return deviceID;
  }

  @Override
  public IChannel setDeviceID(long deviceID) {
    if (this.deviceID != deviceID) {
      setActualized(true);
    }
    this.deviceID = deviceID;
    return this;
  }

  @Override
  public List<IReceiver> getReceivers() {
    List<IReceiver> list = new ArrayList<>();
    // Builds a fresh list on each call from the global receivers whose channel type equals this
    // channel's type.
    for (IReceiver r : Receivers.getInstance().getReceiversList()) {
      if (r.getChannelType() == this.type) {
        list.add(r);
      }
    }
    return list;
  }

  //**************************************   CONNECT WITH DATABASE SECTION **************************************************
  /**
   * Save channel contents to DBCore cache and database
   *
   * @return returns this channel
   * @throws java.lang.Exception
   */
  public IChannel update() throws Exception {
    // updateDB logs and swallows database errors. If an insert failed, id stays negative, so the
    // channel is neither cached nor cleared, and it is written again on the next signalUpdate.
    this.updateDB();
    if (id < 0) {
      return this;
    }
    // The cache is keyed by database id; a later save replaces the cached object for that id.
    DBCore.getChannels().put(id, this);
    this.setActualized(false);
    return this;
  }

  /**
   * Save channel contents to database. This method updates the record with this ID, or, if the ID is not yet assigned (negative),
   * creates a new record and takes the generated ID
   *
   * @return returns the same Object; exceptions are logged.
   */
  public IChannel updateDB() {
    // Writing to the database
    try {
      // Both statements bind the same ten values in the same order, and only UPDATE adds id as an
      // eleventh parameter, so one set of setX calls serves both.
      try (PreparedStatement ps = DB.connect("channels").prepareStatement(
              (id >= 0)
              ? "UPDATE channels SET id_device = ?, type = ?, fault_status = ?,"
              + "fault_status_time = ?, last_packet = ?, fault_timeout = ?, fault_link_timeout = ?,"
              + " fault_message_period = ?, command_timeout = ?, flags = ? WHERE id = ?"
              : "INSERT INTO channels (id_device, type, fault_status, fault_status_time, last_packet,"
              + " fault_timeout, fault_link_timeout, fault_message_period, command_timeout,"
              + " flags) VALUES (?,?,?,?,?,?,?,?,?,?);",
              Statement.RETURN_GENERATED_KEYS)) {
        ps.setLong(1, deviceID);
        ps.setString(2, type.toString());
        ps.setString(3, faultStatus.toString());
        ps.setTimestamp(4, new Timestamp(faultStatusTime.getTime()));
        ps.setTimestamp(5, new Timestamp(lastPacketTime.getTime()));
        ps.setLong(6, faultTimeout);
        ps.setLong(7, faultLinkTimeout);
        ps.setLong(8, faultMessagePeriod);
        ps.setLong(9, commandTimeout);
        ps.setInt(10, flags);
        if (id >= 0) {
          ps.setLong(11, id);
          ps.executeUpdate();
        } else {
          ps.executeUpdate();
          // The generated key gives the new row's id; if no key row comes back, id stays -1 and
          // update will not cache the channel.
          ResultSet rs = ps.getGeneratedKeys();
          if (rs.next()) {
            id = rs.getLong(1);
          }
        }
      }
      // The commit runs on the connection that DB.connect returns for "channels"; an exception in
      // the statement skips it and lands in the catch below.
      DB.connect("channels").commit();
    } catch (Exception ex) {
      Log.log("server", "Channels").error(ex);
      ex.printStackTrace(System.err);
    }
    return this;
  }

  /**
   * Get this channel's identifier from the first receiver of its type
   *
   * @return ident object, or null if there is no receiver
   */
  @Override
  public Object getIdent() {
    // Returns inside the first loop pass, so only the first receiver of this type is asked; with
    // no receivers the result is null.
    for (IReceiver r : getReceivers()) {
      return r.getIdent(this);
    }
    return null;
  }

  /**
   * Get this channel's identifier in the channels table
   *
   * @return channel's ID
   */
  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    // Unlike the other setters, this does not mark the channel actualized. The id it sets decides
    // whether updateDB updates or inserts.
    this.id = id;
  }

  /**
   * This method constructs a channel instance from its DB content
   *
   * @param rs ResultSet with channal's data
   * @return returns channel instance with contents provided.
   * @throws java.sql.SQLException when SQL database error
   */
  public Channel construct(ResultSet rs) throws SQLException {
    // Every field is overwritten, flags included, so a loaded channel's actualized bit is whatever
    // was stored in the row.
    id = rs.getLong("id");
    deviceID = rs.getLong("id_device");
    // valueOf throws IllegalArgumentException if the stored name matches no enum constant, which
    // aborts the whole list() load.
    type = ChannelType.valueOf(rs.getString("type"));
    faultStatus = FaultStatus.valueOf(rs.getString("fault_status"));
    faultStatusTime = new Date(rs.getTimestamp("fault_status_time").getTime());
    lastPacketTime = new Date(rs.getTimestamp("last_packet").getTime());
    // The timeouts are read with getInt and widened to long.
    faultTimeout = rs.getInt("fault_timeout");
    faultLinkTimeout = rs.getInt("fault_link_timeout");
    faultMessagePeriod = rs.getInt("fault_message_period");
    commandTimeout = rs.getInt("command_timeout");
    flags = rs.getInt("flags");
    return this;
  }

  /**
   * Returns all records of the channels table as List<Channel>
   *
   * @return list of all records as list of Object Channel
   * @throws java.sql.SQLException when database error
   */
  public static List<Channel> list() throws SQLException {
    List<Channel> list = new ArrayList<>();
    try (Statement st = DB.connect("channels").createStatement()) {
      // Rows come ordered by id, and the ResultSet is closed together with its Statement by the
      // try-with-resources block.
      ResultSet rs = st.executeQuery("SELECT * FROM channels ORDER BY id");
      while (rs.next()) {
        list.add(new Channel().construct(rs));
      }
    }
    return list;
  }
}
