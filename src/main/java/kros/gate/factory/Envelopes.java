/*
 * Receives envelopes from devices, drops repeated ones and hands each new one to a per-device
 * EventThread, which one background loop starts whenever that device has queued work. handle() is
 * the entry point. It copies the envelope into an EnvelopeRecord and flags it blocked when its
 * device is blocked. It counts identical repeats per device, and once they pass the configured
 * limit it feeds a generated CHANNEL_FAIL envelope back through itself. start() first requeues
 * unprocessed envelopes from DBCore and then launches the loop, which stop() interrupts. All state
 * is static and shared by the single instance, and rolling averages of receive and process times
 * cover the latest ten samples.
 */
package kros.gate.factory;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import kros.common.exceptions.DeviceNotFoundException;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IEnvelopeHandler;
import kros.common.interfaces.IReactor;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;
import kros.events.EventThread;
import kros.gate.primitives.EnvelopeRecord;

/**
 * Envelope factory class.
 *
 */
public class Envelopes implements Runnable, IEnvelopeHandler {

    // Constants
    private static final int SCAN_PERIOD = 1000; // Idle wait period, ms
    /**
     * Number of samples kept in each timing queue, so each average covers at most this many recent
     * calls.
     */
    private static final int TIMING_SIZE = 10;

    // Attributes
    private static Thread thread = null;
    /**
     * Monitor shared by handle() and run(): handle() notifies it after queueing, so the loop wakes
     * before its SCAN_PERIOD timeout.
     */
    private static final Object locker = new Object();

    // Data's
    private static final Envelopes instance;
    /**
     * One EventThread per device key, created on first need and reused; nothing in this class
     * removes entries.
     */
    private static final transient Map<Object, EventThread> dataCache;
    /**
     * Per-device duplicate state: "env" holds the last distinct envelope, "cnt" how many times it
     * has arrived in a row, and "sent" is present once a channel-fail envelope was generated for
     * that run.
     */
    private static final transient Map<Object, Map<String, Object>> lastEnvelopes;
    private static final transient List<IReactor> hooks;
    /**
     * handle() durations in ms, oldest first, trimmed to TIMING_SIZE entries.
     */
    private static final transient Queue<Long> receiveTiming;
    private static final transient Queue<Long> processTiming;

    static {
        // Create this factory instance
        instance = new Envelopes();
        // Create data's holder
        dataCache = new ConcurrentHashMap<>();
        lastEnvelopes = new ConcurrentHashMap<>();
        hooks = new CopyOnWriteArrayList<>();
        receiveTiming = new ConcurrentLinkedQueue<>();
        processTiming = new ConcurrentLinkedQueue<>();
    }

    /**
     * Return Envelopes factory instance
     *
     */
    public static Envelopes getInstance() {
        return instance;
    }

    /**
     * Stop factory
     *
     */
    public void stop() {
        // Interrupting makes run() leave through the InterruptedException from wait() or at its
        // interrupted-flag check; EventThreads already started are not touched here.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Start events factory.
     *
     */
    public void start() {
        // A second call while the loop runs does nothing, so stored envelopes are requeued only
        // once per start.
        if (thread == null) {
            // Queue stored envelopes that were not processed yet
            for (IEnvelope envelope : DBCore.getEnvelopes().values()) {
                if (!envelope.isProcessed()) {
                    if (!dataCache.containsKey(envelope.getDevice())) {
                        dataCache.put(envelope.getDevice(), new EventThread(getInstance(), Devices.getInstance(), Broadcasts.getInstance()));
                    }
                    dataCache.get(envelope.getDevice()).add(envelope);
                }
            }
            thread = new Thread(this);
            thread.setName("EventsFactory-" + thread.getId());
            thread.start();
        }
    }

    /**
     * Acquiring envelopes to processing.
     *
     */
    @Override
    public void handle(IEnvelope env) throws Exception {
        long tm = System.currentTimeMillis();
        // Later steps mark and queue this copy, not the caller's envelope.
        env = new EnvelopeRecord(env);
        // An unknown device is not treated as an error here; the envelope just stays unblocked.
        try { // Mark blocked device's envelopes
            if (Devices.getInstance().get(env.getDevice()).isBlocked()) {
                env.setBlocked(true);
            }
        } catch (DeviceNotFoundException ex) {
        }

        if (!lastEnvelopes.containsKey(env.getDevice())) {
            lastEnvelopes.put(env.getDevice(), new HashMap<>());
        }

        boolean needProcessing;
        // Envelope duplicates filter
        Map map = lastEnvelopes.get(env.getDevice());
        // Example with the default limit of 10: the first arrival is stored with cnt 1 and queued,
        // then each identical arrival only raises cnt, and the one that makes it 11 trips the
        // check below because 11 > 10.
        if (map.get("env") != null && ((IEnvelope) map.get("env")).equals(env)) {
            map.put("cnt", 1 + (map.get("cnt") == null ? 0 : (int) map.get("cnt")));
            needProcessing = false;
        } else {
            map.put("env", env);
            map.put("cnt", 1);
            // A new distinct envelope re-arms the failure alarm for this device.
            map.remove("sent");
            needProcessing = true;
        }

        // Failed link detector
        Event alarm = Event.ALARM;

        // The "sent" flag allows one generated envelope per run of repeats.
        if (!map.containsKey("sent")) {
            if ((int) map.get("cnt") > Settings.getInstance().get("server.max.envelope.repeat", 10)) {
                try {
                    IDevice dev = Devices.getInstance().get(env.getDevice());
                    IEnvelope e = new Envelope()
                            .setEvent(Event.CHANNEL_FAIL)
                            .setEventType(Event.CHANNEL_FAIL.getType())
                            .setGenerated(true)
                            .setValue(dev.getLinkStatus().getDescription() + " Прибор не получил подтверждения")
                            .setDevice(env.getDevice());
                    map.put("sent", true);
                    // The generated envelope goes through the same duplicate filter and per-device
                    // queueing as a received one.
                    getInstance().handle(e);
                    Log.log("watchdog", "events").warn("Generated message: " + env.toString());
                } catch (DeviceNotFoundException ex) {
                    Log.log("server", "events").warn(ex, ex);
                }
            }
        }

        // The holder is created even for filtered duplicates, so every device that has sent
        // anything has an EventThread.
        if (!dataCache.containsKey(env.getDevice())) {
            dataCache.put(env.getDevice(), new EventThread(getInstance(), Devices.getInstance(), Broadcasts.getInstance()));
        }

        if (needProcessing) {
            env.signalUpdate();
            dataCache.get(env.getDevice()).add(env);
            synchronized (locker) {
                locker.notify();
            }
        }

        // Trimming to TIMING_SIZE - 1 before adding keeps at most TIMING_SIZE samples; the
        // measured time includes any nested handle() call for a generated envelope.
        while (receiveTiming.size() >= TIMING_SIZE) {
            receiveTiming.poll();
        }
        receiveTiming.add(System.currentTimeMillis() - tm);
    }

    /**
     * Processing events from cache.
     *
     */
    @Override
    public void run() {
        try {
            do {
                // Run all event threads.
                for (Object id : dataCache.keySet()) {
                    EventThread e = dataCache.get(id);
                    // Only threads with queued envelopes that are not already active are started,
                    // so a running thread is never started twice.
                    if (!e.isEmpty()) {
                        if (!e.isActive()) {
                            e.start();
                        }
                    }
                }

                // Wait for new envelopes when nothing is queued
                if (this.getQueueSize() == 0) {
                    // Waits only when no device has queued work, and for at most SCAN_PERIOD ms,
                    // so the loop keeps polling even without notify().
                    synchronized (locker) {
                        locker.wait(SCAN_PERIOD);
                    }
                }
            } while (!Thread.currentThread().isInterrupted());

        } catch (InterruptedException ex) {
            Log.log("server", "events").warn("Envelopes processor interrupred");
        }
    }

    /**
     * Returns number of waiting objects.
     *
     */
    public int getQueueSize() {
        // Sums the per-device queues; queues can change while they are being summed.
        int size = 0;
        for (EventThread t : dataCache.values()) {
            size += t.getQueueSize();
        }
        return size;
    }


    /**
     * Receiving, add and get averaged timing in millis.
     *
     */
    public long getReceiveTiming() {
        if (receiveTiming.isEmpty()) {
            return 0;
        }
        // Integer average, e.g. samples of 3, 4 and 6 ms give 13 / 3 = 4.
        int cnt = 0;
        long tt = 0;
        for (long t : receiveTiming) {
            tt += t;
            cnt++;
        }
        return tt / cnt;
    }

    /**
     * Processing timing add and get averaged timing in millis.
     *
     */
    @Override
    public void addProcessTiming(long tm) {
        // tm is a start time in epoch ms, so each stored sample is the time elapsed up to this
        // call.
        while (processTiming.size() >= TIMING_SIZE) {
            processTiming.poll();
        }
        processTiming.add(System.currentTimeMillis() - tm);
    }

    /**
     * Return processing timing.
     *
     */
    @Override
    public long getProcessTiming() {
        if (processTiming.isEmpty()) {
            return 0;
        }
        int cnt = 0;
        long tt = 0;
        for (long t : processTiming) {
            tt += t;
            cnt++;
        }
        return tt / cnt;
    }

    /**
     * Calculate traffic in read time period.
     *
     */
    @Override
    public int getTraffic(long period) throws Exception {
        Timestamp from = new Timestamp(System.currentTimeMillis() - period);
        int cnt = 0;
        // Walks stored envelopes from the highest key down and stops at the first one received
        // before the cutoff, so the count is right only when key order follows receive-time order;
        // e.g. period 60000 counts the last minute.
        for (IEnvelope e : DBCore.getEnvelopes().descendingMap().values()) {
            if (e.getReceivedTime().before(from)) {
                break;
            } else {
                cnt++;
            }
        }
        return cnt;
    }

    @Override
    public void addHook(IReactor hook) {
        hooks.add(hook);
    }

    @Override
    public void removeHook(IReactor hook) {
        hooks.remove(hook);
    }

    @Override
    public List<IReactor> getHooks() {
        // Returns the live list, so callers see later changes; the copy-on-write list can be
        // iterated while hooks are added or removed.
        return hooks;
    }

}
