package kros.gate.primitives;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kros.common.interfaces.IPhone;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.gate.factory.DB;

/**
 * Phone is instances class file
 * @see IPhone
 *
 */
public class DevicePhone extends Phone implements IPhone, Serializable {

  //**************************************   CONNECT WITH DATABASE SECTION **************************************************

  public IPhone update() throws Exception {
    // A failed insert leaves id negative. The phone is then not cached and stays marked, so
    // signalUpdate can retry.
    updateDB();
    if (id < 0) {
      return this;
    }
    DBCore.getDevicePhones().put(id, this);
    setActualized(false);
    return this;
  }

  /**
   * Check actualization flag for this Phone; if it's false, then do
   * nothing, otherwise save the phone
   *
   * @return itself, for stacking method calls
   * @throws Exception when saving fails
   */
  @Override
  public IPhone signalUpdate() throws Exception {
    if (isActualized()) {
      update();
    }
    return this;
  }

  public IPhone updateDB() {
    // Writing to the database
    try {
      // The same statement text covers insert and update: eight shared values, with the id bound
      // as 9 only when updating.
      try (PreparedStatement ps = DB.connect("phone")
              .prepareStatement(
                      (id >= 0)
                      ? "UPDATE phones "
                      + "SET id_parent = ?, phone_number = ?, sim_number = ?, "
                      + "description = ?, balance = ?, balance_limit = ?, ccid = ?, flags = ?"
                      + " WHERE id = ?"
                      : "INSERT INTO phones (id_parent, phone_number, sim_number, description, "
                      + "balance, balance_limit, ccid, flags) "
                      + "VALUES (?,?,?,?,?,?,?,?);",
                      Statement.RETURN_GENERATED_KEYS)) {
        ps.setLong(1, parentId);
        ps.setString(2, phoneNumber);
        ps.setInt(3, simNumber);
        ps.setString(4, description);
        ps.setDouble(5, balance);
        ps.setDouble(6, balanceLimit);
        ps.setString(7, ccid);
        ps.setInt(8, flags);
        if (id >= 0) {
          ps.setLong(9, id);
          ps.executeUpdate();
        } else {
          ps.executeUpdate();
          // The generated key becomes the id, so the next save updates instead of inserting again.
          ResultSet rs = ps.getGeneratedKeys();
          if (rs.next()) {
            id = rs.getLong(1);
          }
        }
      }
      DB.connect("phone").commit();
    } catch (Exception ex) {
      Log.log("server", "Phones").error(ex);
      ex.printStackTrace(System.err);
    }
    return this;
  }

  /**
   * Returns all records of the phones table as List<DevicePhone>
   *
   * @return list of all records as list of DevicePhone
   * @throws java.sql.SQLException when database error
   */
  public static List<DevicePhone> list() throws SQLException {
    List<DevicePhone> list = new ArrayList<>();
    try (Statement st = DB.connect("phone").createStatement()) {
      // Ordered by ascending id.
      ResultSet rs = st.executeQuery("SELECT * FROM phones ORDER BY id");
      while (rs.next()) {
        list.add(new DevicePhone().construct(rs));
      }
    }
    return list;
  }

  /**
   * This method constructs a record instance from its DB content
   *
   * @param rs ResultSet with phone's data
   * @return returns phone instance with contents provided.
   * @throws java.sql.SQLException when SQL database error
   */
  public DevicePhone construct(ResultSet rs) throws SQLException {
    // Column names here must match those written in updateDB. A NULL sim_number, balance or
    // balance_limit reads as 0.
    id = rs.getLong("id");
    parentId = rs.getLong("id_parent");
    phoneNumber = rs.getString("phone_number");
    simNumber = rs.getInt("sim_number");
    description = rs.getString("description");
    balance = rs.getDouble("balance");
    balanceLimit = rs.getDouble("balance_limit");
    ccid = rs.getString("ccid");
    flags = rs.getInt("flags");
    return this;
  }
}
