/*
 * Reads an XML script of database checks from the classpath and, for each item whose check query
 * returns zero, runs that item's update and select statements in order. It also caches open HSQLDB
 * connections per key. parse turns the script into DB objects, check runs them over the "check"
 * connection through doAction, and every other method gets its connection from connect. The
 * license methods copy the newest row of the license table into and out of the DBCore remote
 * cache. close shuts every cached connection, and a later connect for the same key opens a fresh
 * one.
 */
package kros.gate.factory;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Конструктор БД
 */
public class DB {

    /**
     * Item title after placeholder substitution; it is used only in log lines.
     */
    private String name = "";
    /**
     * Query whose first column decides whether the item's actions run.
     */
    private String check = "";
    /**
     * Statements in document order, each prefixed "U:" for executeUpdate or "S:" for executeQuery.
     */
    private final List<String> action = new ArrayList<>();
    /**
     * Static, so all callers share connections under a string key such as "check", "license" or
     * "devices".
     */
    private static final Map<String, Connection> connections = new HashMap<>();

    private static void init() {

    }

    /**
     * Чтение элементов конструктора БД из XML-файла
     *
     * @param xml скрипт
     * @return Список элементов конструктора БД
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws java.io.IOException
     * @throws java.net.URISyntaxException
     * @throws java.sql.SQLException
     * @throws org.xml.sax.SAXException
     */
    private static List<DB> parse(String xml)
            throws ParserConfigurationException, IOException, URISyntaxException, SQLException, SAXException {

        List<DB> list = new ArrayList<>(0);

        final String dbUsername = Settings.getInstance().get("db.username", "jupiter");
        final String dbPassword = Settings.getInstance().get("db.password", "jupiter");
        final String dbName = Settings.getInstance().get("db.name", "jupiter.db");
        // Kept empty, so %schema% is simply removed from the script text.
        final String dbSchema = "";

        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setValidating(false);
        // Запрет внешних сущностей
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The script is then read through getResourceAsStream relative to this class, so a leading
        // slash means the classpath root.
        DocumentBuilder builder = f.newDocumentBuilder();

        //трансформация xml-файла в объект Document
        Document doc = builder.parse(DB.class.getResourceAsStream(xml));

        //формирование списка дочерних узлов от корневого элемента
        NodeList root = doc.getChildNodes().item(0).getChildNodes();
        // Only the direct children of the first top-level node are scanned; nodes not named item,
        // such as whitespace text, are skipped.
        for (int r = 0; r < root.getLength(); r++) {
            if ("item".equals(root.item(r).getNodeName())) {
                DB dbc = new DB();
                // Every item needs a title attribute; without one getNamedItem returns null and
                // parsing fails with a NullPointerException.
                dbc.name = root.item(r).getAttributes().getNamedItem("title").getNodeValue()
                        .replace("%schema%", dbSchema)
                        .replace("%user%", dbUsername)
                        .replace("%password%", dbPassword)
                        .replace("%database%", dbName);
                NodeList itemList = root.item(r).getChildNodes();
                for (int i = 0; i < itemList.getLength(); i++) {
                    // A repeated check element overwrites the earlier one, whereas update and
                    // select elements accumulate.
                    if ("check".equals(itemList.item(i).getNodeName())) {
                        dbc.check = itemList.item(i).getTextContent()
                        .replace("%schema%", dbSchema)
                        .replace("%user%", dbUsername)
                        .replace("%password%", dbPassword)
                        .replace("%database%", dbName);
                    } else if ("update".equals(itemList.item(i).getNodeName())) {
                        dbc.action.add("U:" + itemList.item(i).getTextContent()
                                .replace("%schema%", dbSchema)
                                .replace("%user%", dbUsername)
                                .replace("%password%", dbPassword)
                                .replace("%database%", dbName));
                    } else if ("select".equals(itemList.item(i).getNodeName())) {
                        dbc.action.add("S:" + itemList.item(i).getTextContent()
                                .replace("%schema%", dbSchema)
                                .replace("%user%", dbUsername)
                                .replace("%password%", dbPassword)
                                .replace("%database%", dbName));
                    }
                }
                list.add(dbc);
            }
        }
        return list;
    }

    /**
     * Выполнение SQL-скриптов или процедур из файла конструктора БД
     *
     * @param xml XML файл
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     * @throws java.sql.SQLException
     * @throws java.net.URISyntaxException
     */
    public static void check(String xml) throws ParserConfigurationException, SAXException, IOException, SQLException, URISyntaxException {
        Log.log("server", "database").debug("Check database structure..");
        String query = "";
        try {
            // query holds the check statement of the current item, so on failure the log shows
            // that item's check even when one of its actions failed.
            for (DB c : parse(xml)) {
                query = c.check;
                try (ResultSet rs = connect("check").createStatement().executeQuery(c.check)) {
                    // A first column of 0 triggers every action; for example, a count query that
                    // returns 0 runs all updates. No rows, or any non-zero value, counts as OK.
                    if (rs.next() && 0 == rs.getInt(1)) {
                        for (String a : c.action) {
                            doAction("[" + a + "]");
                        }
                        Log.log("server", "database").debug(c.name.trim() + ".. Updated");
                    } else {
                        Log.log("server", "database").debug(c.name.trim() + ".. OK");
                    }
                }
            }
        } catch (SQLException ex) {
            // Logged and rethrown so the caller still sees the failure; XML and I/O errors pass
            // through without this log line.
            Log.log("server", "database").warn(query);
            throw ex;
        }
    }

    /**
     * Подключение к базе данных
     *
     * @param key ключ соединения
     * @return Объект Connection к базе данных
     * @throws java.sql.SQLException
     */
    public static Connection connect(String key) throws SQLException {
        // A cached connection is reused until it is closed; a closed or absent one is replaced
        // under the same key.
        if (connections.get(key) != null && !connections.get(key).isClosed()) {
            return connections.get(key);
        } else {
            final String dbUsername = Settings.getInstance().get("db.username", "SA");
            final String dbPassword = Settings.getInstance().get("db.password", "");
            final String dbName = Settings.getInstance().get("db.name", "jupiter.db");
            // Builds a file-based HSQLDB URL from db.path, which defaults to conf/db under the
            // working directory, plus db.name.
            Connection conn = DriverManager.getConnection(
                    "jdbc:hsqldb:file:"
                    + Settings.getInstance().get("db.path", System.getProperty("user.dir") + File.separatorChar + "conf" + File.separatorChar + "db") + File.separatorChar + dbName,
                    dbUsername,
                    dbPassword);
            connections.put(key, conn);
            if (!Settings.getInstance().get("db.schema", "").isEmpty()) {
                // Runs only when db.schema is set and only on a newly opened connection, so reused
                // connections keep their earlier setting.
                conn.createStatement().executeUpdate("SET search_path TO '" + Settings.getInstance().get("db.schema", "") + "', public");
            }
            return conn;
        }
    }

    /**
     * Выполнение действие из конструктора БД
     *
     * @param action Действие
     * @throws java.sql.SQLException
     */
    private static void doAction(String action) throws SQLException {
        try (Statement st = connect("check").createStatement()) {
            // The action arrives as "[X:statement]": characters 1 and 2 give the prefix, and
            // substring(3, length-1) strips both the prefix and the closing bracket. For example,
            // "[U:DROP TABLE t]" runs executeUpdate("DROP TABLE t"). Any other prefix does
            // nothing.
            switch (action.substring(1, 3).toUpperCase()) {
                case "S:":
                    st.executeQuery(action.substring(3, action.length() - 1));
                    break;
                case "U:":
                    st.executeUpdate(action.substring(3, action.length() - 1));
                    break;
            }
        }
    }

    /**
     * Закрытие всех соединений
     */
    public static void close() {
        // Close errors are ignored so one bad connection does not stop the rest; map entries stay,
        // and connect reopens them because they report closed.
        for (Connection c : connections.values()) {
            try {
                if (!c.isClosed()) {
                    c.close();
                }
            } catch (SQLException e) {
            }
        }
    }

    public static void getLicenseData() throws SQLException {
        // Ordering by id descending makes the first row the newest; an empty table leaves the
        // cache untouched.
        try (Statement st = connect("license").createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM license ORDER BY id DESC")) {
            if (rs.next()) {
                DBCore.getRemoteCache().put("name", rs.getString("name"));
                DBCore.getRemoteCache().put("library", rs.getString("library"));
                DBCore.getRemoteCache().put("time", rs.getTimestamp("time"));
                DBCore.getRemoteCache().put("data", rs.getBytes("data"));
                DBCore.getRemoteCache().put("license_address", rs.getString("license_address"));
                DBCore.getRemoteCache().put("license_file", rs.getString("license_file"));
                DBCore.getRemoteCache().put("license_generated", rs.getTimestamp("license_generated"));
                DBCore.getRemoteCache().put("license_activated", rs.getTimestamp("license_activated"));
                DBCore.getRemoteCache().put("license_expired", rs.getTimestamp("license_expired"));
                DBCore.getRemoteCache().put("id_cert", rs.getLong("id_cert"));
            }
        }
    }

    public static void updateLicense() throws SQLException {
        // -1 means no row exists, which selects the INSERT below; otherwise the newest row is
        // overwritten.
        long id = -1;
        try (Statement st = connect("license").createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM license ORDER BY id DESC")) {
            if (rs.next()) {
                id = rs.getLong("id");
            }
        }

        try {
            try (PreparedStatement ps = connect("license")
                    .prepareStatement(
                    id >= 0 ? "UPDATE license SET name = ?, library = ?, time = ?,"
                    + "data = ?, license_address = ?, license_file = ?, license_generated = ?, "
                    + "license_activated = ?, license_expired = ?, id_cert = ? WHERE id = ?"
                    : "INSERT INTO license (name, library, time, data, license_address, "
                    + "license_file, license_generated, license_activated, license_expired, "
                    + "id_cert) VALUES (?,?,?,?,?,?,?,?,?,?);", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, (String) DBCore.getRemoteCache().get("name"));
                ps.setString(2, (String) DBCore.getRemoteCache().get("library"));
                ps.setTimestamp(3, (Timestamp) DBCore.getRemoteCache().get("time"));
                ps.setBytes(4, (byte[]) DBCore.getRemoteCache().get("data"));
                ps.setString(5, (String) DBCore.getRemoteCache().get("license_address"));
                ps.setString(6, (String) DBCore.getRemoteCache().get("license_file"));
                ps.setTimestamp(7, (Timestamp) DBCore.getRemoteCache().get("license_generated"));
                ps.setTimestamp(8, (Timestamp) DBCore.getRemoteCache().get("license_activated"));
                ps.setTimestamp(9, (Timestamp) DBCore.getRemoteCache().get("license_expired"));
                // The unboxing cast needs an id_cert entry in the cache; a missing one throws, and
                // the catch below logs it.
                ps.setLong(10, (long) DBCore.getRemoteCache().get("id_cert"));
                if (id >= 0) {
                    ps.setLong(11, id);
                    ps.executeUpdate();
                } else {
                    ps.executeUpdate();
                    ResultSet rs = ps.getGeneratedKeys();
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
            // The commit and the clearing of the update flag happen only after the write succeeds.
            // Any failure in this block is logged rather than thrown and skips clearing the flag,
            // while an error from the SELECT above propagates.
            connect("license").commit();
            DBCore.setUpdateLicenseData(false);
        } catch (Exception ex) {
            Log.log("server", "license").error(ex, ex);
        }
    }
}
