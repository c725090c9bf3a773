/*
 * Drives Watchdog against four PK4 devices whose last packet times are set in the past and counts
 * the envelopes stored per device and event. Ages of 3 and 9 minutes straddle the 2-minute and
 * 8-minute limits named in the class comment, one device is current and one silent device is
 * blocked. After the silent device's packet time is refreshed, a later watchdog pass must raise
 * CHANNEL_RESTORE without a second CHANNEL_FAIL. Envelopes is started before Watchdog.getInstance
 * so envelopes produced by its passes are handled.
 */
package kros.gate.factory;

import kros.gate.TestGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.Test;

import kros.common.enums.ChannelType;
import kros.common.interfaces.IDevice;
import kros.common.primitives.Parameter;
import kros.common.server.toolbox.DBCore;
import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;

/**
 * Сторож связи: у прибора, молчащего дольше faultTimeout канала (по умолчанию 2 мин),
 * появляется CHANNEL_FAIL, дольше faultLinkTimeout (8 мин) - ещё DEVICE_LINK_FAIL; после выхода на связь -
 * CHANNEL_RESTORE. Прибор на связи и заблокированный прибор конвертов не получают.
 */
public class WatchdogTest {

    @Test
    public void silentDeviceRaisesChannelFailAndRestore() throws Exception {
        File tmp = TestGate.folder("watchdog-test");
        // как KrosGate.main, тариф - бесплатный
        TestGate.open(tmp);
        Envelopes.getInstance().start();

        // Ages in milliseconds: 3 min is 180000, past the 120000 channel limit but below the
        // 480000 link limit; 9 min is 540000, past both.
        long now = System.currentTimeMillis();
        IDevice silent = panel(0x0B01L, now - 3 * 60 * 1000L);
        IDevice lost = panel(0x0B02L, now - 9 * 60 * 1000L);
        IDevice online = panel(0x0B03L, now);
        IDevice blocked = panel(0x0B04L, now - 3 * 60 * 1000L);
        blocked.setBlocked(true);

        // Watchdog.getInstance is the only call that brings up the watchdog; every check after it
        // waits for its passes.
        Watchdog.getInstance();
        assertTrue("no CHANNEL_FAIL for a silent device", waitCount(silent, Event.CHANNEL_FAIL, 1, 5000));
        assertTrue(waitCount(lost, Event.CHANNEL_FAIL, 1, 5000));
        assertTrue("no DEVICE_LINK_FAIL past faultLinkTimeout", waitCount(lost, Event.DEVICE_LINK_FAIL, 1, 5000));
        // Zero counts are checked only after the waits above, so the watchdog has had time to run
        // at least one pass over these devices.
        assertEquals(0, count(silent, Event.DEVICE_LINK_FAIL));
        assertEquals(0, count(online, Event.CHANNEL_FAIL));
        assertEquals(0, count(blocked, Event.CHANNEL_FAIL));
        assertTrue(silent.isChanFault());

        // прибор вышел на связь: следующий обход сторожа (раз в 10 с) даёт CHANNEL_RESTORE
        silent.getChannel(ChannelType.PK4).setLastPacketTime(new Date());
        assertTrue("no CHANNEL_RESTORE after the device is heard again", waitCount(silent, Event.CHANNEL_RESTORE, 1, 15000));
        // Exactly one CHANNEL_FAIL after restore shows that later passes did not raise the failure
        // again for the same silence.
        assertEquals(1, count(silent, Event.CHANNEL_FAIL));
    }

    // Прибор ПК4, как его заводит RCUdpPK4Jupiter, с временем последнего пакета по каналу ПК4
    private static IDevice panel(long id6, long lastPacket) throws Exception {
        // sn6 is id6 plus 0x100000, so 0x0B01 gets 0x100B01 and serials stay distinct across the
        // four panels.
        IDevice dev = Devices.getInstance().create(ChannelType.PK4, new Parameter("id6", id6), new Parameter("sn6", id6 + 0x100000L),
                new Parameter("port", 0), new Parameter("protocol", "UDP"), new Parameter("keyCipher", GostKey256.DEFAULT_BYTES));
        // The last packet time on the PK4 channel is the value the watchdog ages against.
        dev.getChannel(ChannelType.PK4).setLastPacketTime(new Date(lastPacket));
        return dev;
    }

    /**
     * Scans every stored envelope and counts those with the given event and this device's number,
     * so cost grows with the total number of envelopes.
     */
    private static int count(IDevice dev, Event event) {
        int n = 0;
        for (IEnvelope e : DBCore.getEnvelopes().values()) {
            if (e.getEvent() == event && dev.getNumber().equals(e.getDevice())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Polls every 100 ms until the deadline and then recounts once more, so an envelope that
     * arrived during the last sleep still counts.
     */
    private static boolean waitCount(IDevice dev, Event event, int n, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (count(dev, event) < n && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return count(dev, event) >= n;
    }
}
