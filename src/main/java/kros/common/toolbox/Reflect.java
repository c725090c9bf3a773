/*
 * Finds driver classes in two stages. First, every .class name below a package is collected into a
 * sorted set, from each directory and jar root the class loader reports and from the application's
 * own jar. Second, each candidate is loaded without initialisation, and only public concrete
 * classes with a public constructor that implement IReceiver or ITransmitter are kept. Both stages
 * use TreeSet, so the result is sorted and free of duplicates. A candidate that fails to load is
 * logged and skipped rather than aborting the whole list.
 */
package kros.common.toolbox;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kros.common.interfaces.IReceiver;
import kros.common.interfaces.ITransmitter;

/**
 * Поиск классов драйверов
 */
public class Reflect {

    
    /**
     * Список драйверов в пакете и его подпакетах (из папки классов и из jar).
     * Драйвер - открытый неабстрактный класс с открытым конструктором из пакета "...driver...",
     * реализующий IReceiver или ITransmitter (базовые классы из пакетов basedriver не входят).
     * @param packageName пакет, например kros.device.rc
     * @return полные имена классов драйверов
     * @throws IOException ошибка чтения папки или jar
     */
    public static String[] getDriverList(String packageName) throws IOException {
        String path = packageName.replace('.', '/');
        ClassLoader loader = Reflect.class.getClassLoader();
        Set<String> candidates = new TreeSet<>();

        // getResources returns every classpath root that contains this package, so a package split
        // across folders and jars is scanned in each of them.
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("file".equals(url.getProtocol())) {
                scanFolder(toFile(url), packageName, candidates);
            } else if ("jar".equals(url.getProtocol())) {
                // A jar URL path has the form file:/dir/app.jar!/kros/device/rc, so cutting it at
                // "!/" leaves the URL of the jar file itself.
                String s = url.getPath();
                int sep = s.indexOf("!/");
                scanJar(toFile(new URL(sep < 0 ? s : s.substring(0, sep))), path, candidates);
            }
        }
        // jar программы может не содержать записей папок - просмотрим его самого
        CodeSource cs = Reflect.class.getProtectionDomain().getCodeSource();
        if (cs != null && cs.getLocation() != null && cs.getLocation().getPath().endsWith(".jar")) {
            scanJar(toFile(cs.getLocation()), path, candidates);
        }

        // Filtering is a separate pass, so a name found in both a jar URL and the code source is
        // checked only once.
        Set<String> drivers = new TreeSet<>();
        for (String name : candidates) {
            if (isDriver(name, loader)) {
                drivers.add(name);
            }
        }
        return drivers.toArray(new String[drivers.size()]);
    }

    /**
     * toURI decodes escapes such as %20. If the URL is not a valid file URI, its path is
     * URL-decoded as UTF-8 instead.
     */
    private static File toFile(URL url) throws IOException {
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8.name()));
        }
    }

    private static void scanFolder(File dir, String packageName, Set<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // The package name grows by one segment per directory level. For example,
                // rc/x/A.class under kros.device.rc becomes kros.device.rc.x.A.
                scanFolder(f, packageName + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class")) {
                // The 6 characters removed are ".class".
                names.add(packageName + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    private static void scanJar(File jar, String path, Set<String> names) throws IOException {
        // A path that is not a regular file is skipped without an error.
        if (!jar.isFile()) {
            return;
        }
        try (JarFile jf = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                String n = entries.nextElement().getName();
                // The trailing slash stops a sibling package such as kros/device/rcx from matching
                // kros/device/rc, while entries in subpackages still match.
                if (n.startsWith(path + "/") && n.endsWith(".class")) {
                    names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                }
            }
        }
    }

    private static boolean isDriver(String name, ClassLoader loader) {
        // Nested classes, whose names contain $, are dropped. The package part is wrapped in dots
        // so that only a whole segment named driver matches: kros.device.rc.driver.A passes, but
        // kros.device.rc.basedriver.A does not. A name with no dot gives an empty package and is
        // rejected.
        if (name.contains("$") || !(("." + name.substring(0, Math.max(0, name.lastIndexOf('.'))) + ".").contains(".driver."))) {
            return false;
        }
        try {
            // Passing false loads the class without running its static initialisers, so listing
            // drivers does not trigger them.
            Class<?> c = Class.forName(name, false, loader);
            return Modifier.isPublic(c.getModifiers())
                    && !Modifier.isAbstract(c.getModifiers())
                    && !c.isInterface()
                    && c.getConstructors().length > 0
                    && (IReceiver.class.isAssignableFrom(c) || ITransmitter.class.isAssignableFrom(c));
        } catch (ClassNotFoundException | LinkageError e) {
            // LinkageError also covers classes whose dependencies cannot be found. Such classes
            // are reported in the server log and left out of the list.
            Log.log("server", "reflect").warn("Класс драйвера не загружается: " + name + ": " + e);
            return false;
        }
    }
}
