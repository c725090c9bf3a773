/*
 * Round-trips the tariff, its options and the license key through the remote cache: Root.update
 * packs them with the core bytes into the "data" entry, and after the in-memory state is cleared,
 * Root.init restores them without a license server. The first test checks the byte layout and the
 * restored values. The second hand-builds a bundle whose blocks are longer or shorter than the
 * current format, and checks that the length prefix of each block keeps parsing aligned. A fresh
 * database file is opened for each test, while Root stays one shared singleton.
 */
package kros.core.root;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kros.common.server.toolbox.DBCore;
import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.tariff.primitives.Tariff;
import kros.common.tariff.primitives.TariffOption;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Key;
import kros.common.toolbox.Log;

/**
 * Тариф с опциями в кэше лицензии: Root.update пакует, Root.init (запуск без сервера лицензирования) разбирает.
 */
public class RootTariffCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Singleton: its tariff and options persist between tests unless cleared.
     */
    private final Root root = Root.getInstance();
    /**
     * Opaque core payload; the tests only check that it sits at the end of the packed data.
     */
    private final byte[] coreBytes = {0x7E, 0x01, (byte) 0xFF};

    @Before
    public void setUp() throws Exception {
        Log.setLoggerPath(tmp.getRoot() + "/logs");
        // A new database file in the temporary folder per test, so the remote cache starts empty.
        DBCore.init(tmp.getRoot() + "/kros-gate.db");
    }

    /**
     * Fills the option's driver list in place through getDrivers; every option built here costs
     * 12.5.
     */
    private static TariffOption option(long id, String name, String... drivers) {
        TariffOption o = new TariffOption();
        o.setId(id).setName(name).setCost(12.5);
        o.getDrivers().addAll(Arrays.asList(drivers));
        return o;
    }

    @Test
    public void tariffWithOptionsIsRestoredFromCache() throws Exception {
        Tariff t = new Tariff();
        // Each byte of the id is distinct, so the byte order checked in the packed data shows up.
        t.setId(0x01020304L).setName("Охрана «Плюс»").setPeriod(365).setDevices(300).setCost(1500.5).setVersionLimit("2.6");
        t.getDrivers().addAll(Arrays.asList("RCUdpPK4Jupiter", "RCTcpPK4Jupiter"));
        root.setTariff(t);
        root.getTariffOptions().clear();
        // The first option has two drivers and a parameter, the second has neither, so both full
        // and empty options must survive the round trip.
        root.getTariffOptions().add(option(1, "SurGard", "TRTcpSurgard", "TRTcpSurgardV4").setParameter("порт 20000"));
        root.getTariffOptions().add(option(7, "Сатурн"));
        // Issued a day ago with expiry new Date(0), i.e. no end date; checked again after restore.
        Key key = new Key("192.0.2.10", "Тестовая лицензия", new Date(System.currentTimeMillis() - 86400000L), new Date(0));

        // Writes the key fields and the packed tariff, options and core bytes into the remote
        // cache.
        root.update(key, "RootCoreLite", "root-core.jar", coreBytes);

        byte[] data = (byte[]) DBCore.getRemoteCache().get("data");
        // Little-endian word: for example, bytes 0x34, 0x01 give 0x0134 = 308. The tariff block
        // follows these two bytes, so the option count starts at offset 2 + block.
        int block = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);          // длина блока тарифа, младший байт первым
        assertArrayEquals(new byte[]{4, 3, 2, 1}, Arrays.copyOfRange(data, 2, 6)); // id тарифа, младший байт первым
        assertArrayEquals(new byte[]{2, 0}, Arrays.copyOfRange(data, 2 + block, 4 + block)); // число опций
        // The core bytes are the last thing in the packed data.
        assertArrayEquals(coreBytes, Arrays.copyOfRange(data, data.length - 3, data.length));

        // Clears the in-memory state so that everything checked below can only have come from the
        // cache.
        root.setTariff(null);
        root.getTariffOptions().clear();
        root.init();

        assertTrue(root.isRegistered());
        ITariff back = root.getTariff();
        assertEquals(0x01020304L, back.getId());
        // Comparing toString covers the name, period, devices, drivers and version limit at once.
        assertEquals(t.toString(), back.toString());
        assertEquals(1500.5, back.getCost(), 0.001);
        assertEquals(2, root.getTariffOptions().size());
        ITariffOption o1 = root.getTariffOptions().get(0);
        assertEquals(Arrays.asList("TRTcpSurgard", "TRTcpSurgardV4"), o1.getDrivers());
        assertEquals("порт 20000", o1.getParameter());
        assertEquals("Сатурн", root.getTariffOptions().get(1).getName());
        assertTrue(root.isPk5Only());
        assertEquals(0, root.getLicenseKey().getExpired().getTime());
        assertEquals("192.0.2.10", root.getLicenseKey().getOwnerAddress());
    }

    /**
     * Блоки другой версии сервера: лишние поля пропускаются, недостающие не съедают следующие блоки
     */
    @Test
    public void blocksOfOtherLengthDoNotShiftFollowingData() throws Exception {
        Tariff t = new Tariff();
        t.setName("Новый тариф").setPeriod(0);
        t.getDrivers().add("RCUdpPK4Jupiter");
        // pack() returns a marked buffer whose first two bytes are its length; these are cut off
        // so that createMarked can write a new length covering the appended extra fields.
        byte[] packed = t.pack().getBuffer();
        // Simulates a tariff from a newer server: a string and a dword follow the known fields,
        // inside the declared block length.
        ByteBuffer newerTariff = new ByteBuffer().append(Arrays.copyOfRange(packed, 2, packed.length))
                .putString("поле новой версии").putDWord(-1).createMarked();
        // Simulates an option from an older server: only id and name, shorter than the current
        // format, so the reader must stop at the block end instead of reading into the next
        // option.
        ByteBuffer olderOption = new ByteBuffer().putDWord(1).putString("SurGard").createMarked();
        // Same order as Root.update produces: tariff block, option count word, option blocks, then
        // core bytes.
        ByteBuffer bundle = new ByteBuffer().append(newerTariff).putWord(2).append(olderOption)
                .append(option(7, "Сатурн", "TRCsvWriter").pack()).append(coreBytes);

        // Fills the cache entries that init reads, as update would; the expiry timestamp of 0
        // stands for a key with no end date, checked at the end.
        DBCore.getRemoteCache().put("data", bundle.getBuffer());
        DBCore.getRemoteCache().put("time", new java.sql.Timestamp(System.currentTimeMillis()));
        DBCore.getRemoteCache().put("license_activated", new java.sql.Timestamp(0));
        DBCore.getRemoteCache().put("license_file", "");
        DBCore.getRemoteCache().put("license_address", "192.0.2.10");
        DBCore.getRemoteCache().put("license_generated", new java.sql.Timestamp(System.currentTimeMillis()));
        DBCore.getRemoteCache().put("license_expired", new java.sql.Timestamp(0));
        root.init();

        assertTrue(root.isRegistered());
        // The extra fields of the newer block are skipped, so the tariff equals the one that was
        // packed.
        assertEquals(t.toString(), root.getTariff().toString());
        assertEquals(2, root.getTariffOptions().size());
        assertEquals("SurGard", root.getTariffOptions().get(0).getName());
        // The shorter option block gets an empty driver list rather than one taken from the next
        // block.
        assertTrue(root.getTariffOptions().get(0).getDrivers().isEmpty());
        // The second option keeps its own id and driver, which shows the short first block did not
        // shift it.
        assertEquals(7, root.getTariffOptions().get(1).getId());
        assertEquals(Arrays.asList("TRCsvWriter"), root.getTariffOptions().get(1).getDrivers());
        assertFalse(root.getLicenseKey().isExpired());
    }
}
