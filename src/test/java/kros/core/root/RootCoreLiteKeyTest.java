/*
 * Checks how a core created by name validates a license Key in init. A key whose expiry is new
 * Date(0) counts as having no end date and is accepted. An expired key leaves getValidKey null, an
 * empty driver list and a LicenseErrorException from requestObject. With a tariff set, its period
 * is counted from the key's issue date. Key files with a past expiry load as expired, and a file
 * with no expiry line fails with IOException. Each test gets a fresh core, and the tariff on the
 * shared Root singleton is cleared after each test.
 */
package kros.core.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kros.common.exceptions.LicenseErrorException;
import kros.common.interfaces.IRootCore;
import kros.common.tariff.primitives.Tariff;
import kros.common.toolbox.AtomTime;
import kros.common.toolbox.Key;
import kros.common.toolbox.Log;

/**
 * Проверка ключа лицензии в RootCoreLite.init (ядро создаётся по имени, как в Root.init)
 */
public class RootCoreLiteKeyTest {

    /**
     * The 24L makes all products long: 40 * DAY = 3,456,000,000 ms, which would overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IRootCore core;

    @Before
    public void setUp() throws Exception {
        Log.setLoggerPath(tmp.getRoot() + "/logs");
        // RootCoreLite is in the unnamed package, so it can only be reached by reflection, not
        // imported.
        core = (IRootCore) Class.forName("RootCoreLite").getDeclaredConstructor().newInstance();
    }

    @After
    public void tearDown() {
        // Root is a singleton shared by all tests; without this the 30-day tariff set in
        // expiredKeyIsRefused would stay in place for later tests.
        Root.getInstance().setTariff(null);
    }

    @Test
    public void freeKeyHasNoExpiry() throws Exception {
        // An expiry of new Date(0) marks a key with no end date; a key built in memory has an
        // empty file name.
        Key free = new Key("192.0.2.10", "Бесплатная лицензия", AtomTime.currentTime(), new Date(0));
        core.init(free);
        assertSame(free, core.getValidKey());
        assertFalse(free.isExpired());
        assertEquals("", free.getFileName());
    }

    @Test
    public void expiredKeyIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        // Issued 40 days ago and expired yesterday.
        core.init(new Key("192.0.2.10", "Тестовая лицензия", new Date(now - 40 * DAY), new Date(now - DAY)));
        assertNull(core.getValidKey());
        // A refused key gives no drivers and makes requestObject throw.
        assertEquals(0, core.requestObjectsList("kros.device.rc").length);
        try {
            core.requestObject("kros.device.rc.pk.driver.RCUdpPK4Jupiter", null);
            fail("драйвер без лицензии");
        } catch (LicenseErrorException expected) {
        }

        // Valid from yesterday to tomorrow; calling init again on the same core replaces the
        // earlier refusal.
        Key current = new Key("192.0.2.10", "Тестовая лицензия", new Date(now - DAY), new Date(now + DAY));
        core.init(current);
        assertSame(current, core.getValidKey());

        // срок тарифа считается от даты выдачи ключа, даже у ключа без срока
        Root.getInstance().setTariff(new Tariff().setName("Пробный").setPeriod(30));
        // Issued 31 days ago against a 30-day tariff period: 31 > 30, so the key is refused even
        // though it has no expiry date of its own.
        core.init(new Key("192.0.2.10", "Тестовая лицензия", new Date(now - 31 * DAY), new Date(0)));
        assertNull(core.getValidKey());
    }

    @Test
    public void keyFileWithPastOrMissingExpiryIsRefused() throws Exception {
        File expired = write("expired.key", "expired=2001-02-03\n");
        Key key = new Key(expired.getPath());
        // getFileName gives only the name, not the full path inside the temporary folder.
        assertEquals("expired.key", key.getFileName());
        assertTrue(key.isExpired());
        core.init(key);
        assertNull(core.getValidKey());

        // With extra left empty, the file has no expired line at all.
        File noExpiry = write("open.key", "");
        try {
            new Key(noExpiry.getPath());
            fail("ключ без срока окончания");
        } catch (IOException expected) {
        }
    }

    /**
     * Writes the fields shared by both key files, then the extra text; UTF-8 is used because the
     * owner name is Cyrillic.
     */
    private File write(String name, String extra) throws IOException {
        File f = new File(tmp.getRoot(), name);
        String text = "owner.address=192.0.2.10\nowner.name=ООО Тест\ngenerated=2000-01-01\n"
                + "private.key=MAA=\n" + extra;
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
