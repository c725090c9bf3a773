package kros.gate;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.core.root.Root;
import kros.gate.factory.DB;
import kros.gate.factory.LoadFactory;

/**
 * Временная рабочая папка шлюза для тестов и запуск его частей в порядке KrosGate.main до загрузки драйверов:
 * настройки, журналы, база по /conf/db-schema.xml, LoadFactory и бесплатный тариф Root.initTariff()
 * (как после отказа сервера лицензирования).
 */
public final class TestGate {

    private TestGate() {
    }

    /** Папка с conf/ и logs/, она же user.dir; настройки в conf/ тест пишет сам до {@link #open(File)}. */
    public static File folder(String name) throws Exception {
        File tmp = Files.createTempDirectory(name).toFile();
        new File(tmp, "conf").mkdirs();
        new File(tmp, "logs").mkdirs();
        // For code that takes the working folder from user.dir.
        System.setProperty("user.dir", tmp.getPath());
        return tmp;
    }

    /**
     * Must follow folder() and the writing of conf/kros.properties. The order below is settings,
     * logs, database, LoadFactory, tariff.
     */
    public static void open(File tmp) throws Exception {
        Settings.getInstance().init(tmp + "/conf", "kros.properties");
        Log.setLoggerPath(tmp + "/logs");
        // The HSQLDB driver is registered before DB.connect.
        Class.forName("org.hsqldb.jdbc.JDBCDriver");
        DB.connect("check");
        // The schema is checked before DBCore.init opens the database.
        DB.check("/conf/db-schema.xml");
        DBCore.init(tmp + "/conf/kros-gate.db");
        LoadFactory.getInstance();
        // initTariff is not public, so it is called through reflection.
        Method free = Root.class.getDeclaredMethod("initTariff");
        free.setAccessible(true);
        free.invoke(Root.getInstance());
    }
}
