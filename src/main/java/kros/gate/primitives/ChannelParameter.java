/*
 * Saves and loads channel parameters in the channel_parameters table and keeps the DBCore
 * channel-parameter map in step, which is the map Channel searches by parent id and name. Fields
 * and the actualized flag come from Parameter. signalUpdate calls update only when the parameter
 * is actualized, and update writes through updateDB, then caches the parameter and clears the flag
 * once it has an id. delete removes it from cache and table, and list with construct rebuilds
 * parameters from rows.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kros.common.interfaces.IParameter;
import kros.common.primitives.Parameter;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;

/**
 * ChannelParameter instances class file
 * @see IParameter
 *
 */
public class ChannelParameter extends Parameter implements Serializable {

  @SuppressWarnings("UnusedDeclaration")
  public ChannelParameter() {
  }

  @SuppressWarnings("UnusedDeclaration")
  public ChannelParameter(IParameter p) {
    super(p);
  }

  //**************************************   CONNECT WITH DATABASE SECTION **************************************************
  public IParameter update() throws Exception {
    updateDB();
    // A failed insert leaves id negative, so the parameter is not cached and stays actualized for
    // another attempt.
    if (id < 0) {
      return this;
    }
    DBCore.getChannelParameters().put(id, this);
    setActualized(false);
    return this;
  }

  public IParameter updateDB() {
    try {
      try (PreparedStatement ps = DB.connect("channel_parameters").prepareStatement(
              id >= 0 ? "UPDATE channel_parameters SET id_parent = ?, name = ?, type = ?,"
              + "value = ?, description = ?, flags = ? WHERE id = ?"
              : "INSERT INTO channel_parameters (id_parent, name, type, value, description, flags) "
              + "VALUES (?,?,?,?,?,?);",
              Statement.RETURN_GENERATED_KEYS)) {
        // The first six values bind in the same order for both statements; UPDATE adds id as a
        // seventh.
        ps.setLong(1, parentId);
        ps.setString(2, name);
        ps.setString(3, type);
        ps.setString(4, value);
        ps.setString(5, description);
        ps.setInt(6, flags);
        if (id >= 0) {
          ps.setLong(7, id);
          ps.executeUpdate();
        } else {
          ps.executeUpdate();
          // The generated key becomes this parameter's id, which update then uses as its cache
          // key.
          ResultSet rs = ps.getGeneratedKeys();
          if (rs.next()) {
            id = rs.getLong(1);
          }
        }
      }
      DB.connect("channel_parameters").commit();
    } catch (Exception ex) {
      Log.log("server", "Channel_parameters").error(ex);
      ex.printStackTrace(System.err);
    }
    return this;
  }

  public IParameter delete() throws SQLException {
    // The cache entry goes first, so even if the table delete throws, the parameter is already
    // gone from the map Channel searches. The flag is cleared only if the delete succeeds.
    DBCore.getChannelParameters().remove(id);
    deleteFromDB();
    setActualized(false);
    return this;
  }

  public IParameter deleteFromDB() throws SQLException {
    // Writing to the database
    try (PreparedStatement ps = DB.connect("channel_parameters").
            prepareStatement("DELETE FROM channel_parameters WHERE id=?")) {
      ps.setLong(1, id);
      ps.executeUpdate();
    }
    return this;
  }

  @Override
  public IParameter signalUpdate() throws Exception {
    if (isActualized()) {
      // Failures from update are printed and swallowed, so callers such as Channel.setParameter
      // never see a save error through this method.
      try {
        update();
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
      }
    }
    return this;
  }

  /**
   * This method constructs a channel parameter instance from its DB content
   *
   * @param rs ResultSet with parameter's data
   * @return returns parameter instance with contents provided.
   * @throws java.sql.SQLException when SQL database error
   */
  public ChannelParameter construct(ResultSet rs) throws SQLException {
    // Every field is replaced from the row, including flags and with it the actualized state.
    id = rs.getLong("id");
    parentId = rs.getLong("id_parent");
    name = rs.getString("name");
    type = rs.getString("type");
    value = rs.getString("value");
    description = rs.getString("description");
    flags = rs.getInt("flags");
    return this;
  }

  /**
   * Returns all records of the channel_parameters table as List<ChannelParameter>
   *
   * @return list of all records as list of Object ChannelParameter
   * @throws java.sql.SQLException when database error
   */
  public static List<ChannelParameter> list() throws SQLException {
    List<ChannelParameter> list = new ArrayList<>();
    try (Statement st = DB.connect("channel_parameters").createStatement()) {
      ResultSet rs = st.executeQuery("SELECT * FROM channel_parameters ORDER BY id");
      while (rs.next()) {
        list.add(new ChannelParameter().construct(rs));
      }
    }
    return list;
  }
}
