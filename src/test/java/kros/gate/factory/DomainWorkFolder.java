/*
 * Builds a throwaway working folder for the database tests and removes it again. open sets
 * user.dir, initialises Settings from the folder's conf directory, loads the HSQLDB driver and
 * then prepares the database with the schema resource. close must run after the tests, because
 * Settings and the database are process-wide singletons that the next test class opens again.
 */
package kros.gate.factory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;

/**
 * Временная рабочая папка шлюза для тестов базы: настройки и HSQLDB в tmp/conf, схема из /conf/db-schema.xml,
 * как при старте KrosGate.
 */
final class DomainWorkFolder {

    private DomainWorkFolder() {
    }

    /**
     * Steps run in a fixed order: Settings must be initialised before db.path is put into it, and
     * both must happen before the schema check and DBCore.init. The caller keeps the returned
     * folder to pass to close.
     */
    static File open() throws Exception {
        File tmp = Files.createTempDirectory("kros-domain-").toFile();
        new File(tmp, "conf").mkdirs();
        // Code that reads the user.dir property now sees the temporary folder as the gate's
        // working directory.
        System.setProperty("user.dir", tmp.getAbsolutePath());
        Settings.getInstance().init(tmp + "/conf", "kros.properties");
        // Put after init, so this value replaces whatever kros.properties supplies and the
        // database files stay inside the temporary folder.
        Settings.getInstance().put("db.path", tmp + "/conf/db");
        // Loading the class registers the HSQLDB JDBC driver with DriverManager before any
        // connection is opened.
        Class.forName("org.hsqldb.jdbc.JDBCDriver");
        DB.check("/conf/db-schema.xml");
        DBCore.init(tmp + "/conf/kros-gate.db");
        return tmp;
    }

    /**
     * Stops Settings after the call to DB.close, then deletes the whole folder tree.
     */
    static void close(File tmp) throws Exception {
        DB.close();
        Settings.getInstance().stop();
        try (Stream<Path> s = Files.walk(tmp.toPath())) {
            // Reverse order puts each child path before its parent, so every directory is already
            // empty when File.delete reaches it; a false return from delete is ignored.
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
