package kros.common.toolbox;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Журналы сервера: по одному файлу &lt;путь&gt;/&lt;имя&gt;.log на каждое имя журнала,
 * с ротацией по размеру (пишет log4j 1.2 API, библиотека reload4j).
 * До вызова setLoggerPath журналы пишутся в консоль (stderr).
 */
public class Log {

    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p %m%n";

    private static final Map<String, Logger> loggers = new HashMap<>();
    private static final Map<String, org.apache.log4j.Logger> targets = new HashMap<>();

    private static String loggerPath = null;
    private static long maximumFileSize = 64000000L;
    private static int maxBackupIndex = 3;

    
    /**
     * Получить журнал
     * @param logName имя журнала (имя файла)
     * @param context контекст, пишется в каждой строке
     * @return журнал
     */
    public static Logger log(String logName, String context) {
        return new Logger(logName, context);
    }

    /**
     * Задать папку журналов (файлы уже открытых журналов переносятся туда)
     * @param dir папка
     */
    public static synchronized void setLoggerPath(String dir) {
        loggerPath = dir;
        reconfigure();
    }

    /**
     * Задать наибольший размер файла журнала
     * @param bytes размер в байтах
     */
    public static synchronized void setMaximumFileSize(long bytes) {
        maximumFileSize = bytes;
        reconfigure();
    }

    /**
     * Задать число старых файлов журнала
     * @param n число файлов
     */
    public static synchronized void setMaxBackupIndex(int n) {
        maxBackupIndex = n;
        reconfigure();
    }

    /**
     * Журнал log4j для имени журнала (создаётся при первом обращении)
     */
    static synchronized org.apache.log4j.Logger target(String logName) {
        String name = logName == null || logName.isEmpty() ? "server" : logName;
        org.apache.log4j.Logger l = targets.get(name);
        if (l == null) {
            l = org.apache.log4j.Logger.getLogger("kros.log." + name);
            l.setAdditivity(false);
            l.setLevel(Level.ALL);
            attach(l, name);
            targets.put(name, l);
        }
        return l;
    }

    private static void reconfigure() {
        for (Map.Entry<String, org.apache.log4j.Logger> e : targets.entrySet()) {
            attach(e.getValue(), e.getKey());
        }
    }

    private static void attach(org.apache.log4j.Logger l, String name) {
        l.removeAllAppenders();
        Layout layout = new PatternLayout(PATTERN);
        Appender appender = null;
        if (loggerPath != null) {
            try {
                new File(loggerPath).mkdirs();
                RollingFileAppender file = new RollingFileAppender(layout,
                        loggerPath + File.separator + name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".log", true);
                file.setMaximumFileSize(maximumFileSize);
                file.setMaxBackupIndex(maxBackupIndex);
                file.setEncoding("UTF-8");
                file.activateOptions();
                appender = file;
            } catch (IOException e) {
                System.err.println("Невозможно открыть журнал " + name + " в " + loggerPath + ": " + e);
            }
        }
        if (appender == null) {
            ConsoleAppender console = new ConsoleAppender(layout, ConsoleAppender.SYSTEM_ERR);
            console.setEncoding("UTF-8");
            console.activateOptions();
            appender = console;
        }
        l.addAppender(appender);
    }
}
