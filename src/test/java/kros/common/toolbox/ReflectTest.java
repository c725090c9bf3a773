/*
 * Checks that Reflect.getDriverList returns the expected receiver and transmitter driver class
 * names for a package prefix in two cases: when classes are loaded from the compiled classes
 * folder, and when they come only from a jar built during the test. The jar case copies every
 * regular file of that folder into a temporary jar with no directory entries. It then loads
 * Reflect through a separate class loader, so the lookup has to read the jar itself.
 */
package kros.common.toolbox;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Список драйверов для Receivers.load / Transmitters.start (через RootCoreLite.requestObjectsList)
 */
public class ReflectTest {

    /**
     * assertArrayEquals compares position by position, so getDriverList must return the names in
     * exactly this order.
     */
    private static final String[] RC = {
        "kros.device.rc.pk.driver.RCTcpPK4Jupiter",
        "kros.device.rc.pk.driver.RCUdpPK4Jupiter",
        "kros.device.rc.surgard.driver.RCTcpSurgard",
        "kros.device.rc.surgard.driver.RCTcpSurgardDecID"};
    private static final String[] TR = {
        "kros.device.tr.csv.driver.TRCsvWriter",
        "kros.device.tr.surgard.driver.TRTcpSurgard",
        "kros.device.tr.surgard.driver.TRTcpSurgardV4"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsDriversFromClassesFolder() throws Exception {
        // Points logging into the temporary folder before Reflect is first used.
        Log.setLoggerPath(tmp.getRoot() + "/logs");
        assertArrayEquals(RC, Reflect.getDriverList("kros.device.rc"));
        assertArrayEquals(TR, Reflect.getDriverList("kros.device.tr"));
    }

    /**
     * Как при запуске java -jar: классы только в jar (без записей папок)
     */
    @Test
    public void listsDriversFromJar() throws Exception {
        // The folder or archive from which the already loaded Reflect class came; in this test it
        // is walked as a directory of class files.
        File classes = new File(Reflect.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = tmp.newFile("kros-gate.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                Stream<Path> files = Files.walk(classes.toPath())) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are paths relative to the classes folder with '/' separators, as the
                // jar format requires; only files are written, so the jar has no directory
                // entries.
                out.putNextEntry(new JarEntry(classes.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(p));
                out.closeEntry();
            }
        }
        List<URL> path = new ArrayList<>();
        path.add(jar.toURI().toURL());
        // surefire кладёт в java.class.path только свой jar, настоящий путь - в surefire.test.class.path
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String s : cp.split(File.pathSeparator)) {
            // Only jar entries of the classpath are added, so the classes folder itself is left
            // out and Reflect can be found only in the new jar.
            if (s.endsWith(".jar")) path.add(new File(s).toURI().toURL());
        }
        // The parent is the platform loader rather than the application loader, so Reflect is not
        // delegated back to the copy on the test classpath.
        try (URLClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Class<?> reflect = loader.loadClass(Reflect.class.getName());
            // The method is called reflectively because the loaded class is a different Class
            // object from the Reflect this test was compiled against.
            assertArrayEquals(RC, (String[]) reflect.getMethod("getDriverList", String.class).invoke(null, "kros.device.rc"));
            assertArrayEquals(TR, (String[]) reflect.getMethod("getDriverList", String.class).invoke(null, "kros.device.tr"));
        }
    }
}
