/*
 * Buffers envelopes in a lock-free queue and drains them on at most one worker thread, which add
 * starts on demand and which restarts itself if items arrive while it is exiting. Each envelope is
 * handled in one of two ways. If accepted, it is normalized, marked processed, broadcast and
 * passed to every hook. If analysis rejects it, it is handed back to the envelope handler.
 */
package kros.events;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kros.common.interfaces.IBroadcastHandler;
import kros.common.interfaces.IDeviceHandler;
import kros.common.interfaces.IEnvelopeHandler;
import kros.common.interfaces.IReactor;
import kros.common.toolbox.Log;
import kros.envelope.interfaces.IEnvelope;

/**
 * Обработчик хранимых срытий
 */
public class EventThread
        implements Runnable {

    private final IEnvelopeHandler envelopeHandler;
    private final IDeviceHandler deviceHandler;
    private final IBroadcastHandler broadcastHandler;
    private final EventProcessor ep;
    /**
     * Also serves as the monitor that serializes thread creation and the worker's exit check.
     */
    private final Queue<IEnvelope> dataCache = new ConcurrentLinkedQueue<>();

    /**
     * Non-null only while a worker runs; volatile so that add sees the worker clearing it.
     */
    private volatile Thread thread = null;

    public EventThread(IEnvelopeHandler envelopeHandler, IDeviceHandler deviceHandler, IBroadcastHandler broadcastHandler) {
        this.envelopeHandler = envelopeHandler;
        this.deviceHandler = deviceHandler;
        this.broadcastHandler = broadcastHandler;
        ep = new EventProcessor(envelopeHandler, deviceHandler);
    }

    @Override
    public void run() {
        try {
            // Only this worker polls, so a non-empty check guarantees that poll returns an
            // element. An exception ends the whole drain, and the restart in finally picks up the
            // remaining items.
            while (!dataCache.isEmpty()) {
                IEnvelope envelope = dataCache.poll();
                if (envelope.isRaw() || ep.analize(envelope)) {
                    // Оборачивание и нормализация конверта
                    long tm = System.currentTimeMillis();
                    ep.normalize(envelope);
                    envelope.setProcessed(true);
                    envelope.signalUpdate();
                    // Рассылка на вешатели
                    try {
                        broadcastHandler.broadcast(envelope);
                    } catch (Exception e) {
                        Log.log("server", "events").warn(e, e);
                    }
                    // Each hook runs on its own new thread, so a slow or failing hook blocks
                    // neither the queue nor the other hooks.
                    for (IReactor hook : envelopeHandler.getHooks()) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                hook.handle(envelope);
                            }
                        }).start();
                    }
                    // The timing starts before normalization, so it covers normalize, broadcast
                    // and launching the hooks, but not the hook work itself.
                    envelopeHandler.addProcessTiming(tm);
                } else {
                    // A rejected envelope that is already marked processed is dropped rather than
                    // handled again.
                    if (!envelope.isProcessed()) {
                        envelopeHandler.handle(envelope);
                    }
                }
            }
        } catch (Exception ex) {
            Log.log("server", "events").error(ex, ex);
        } finally {
            // Clearing the reference and rechecking the queue under the lock that start uses
            // closes a gap: add may enqueue after the loop's last isEmpty check while it still
            // sees thread set. start re-enters the lock already held here.
            synchronized (dataCache) {
                thread = null;
                if (!dataCache.isEmpty()) {
                    start();
                }
            }
        }
    }

    public void add(IEnvelope e) {
        dataCache.add(e);
        // Unlocked fast path; start checks again under the lock, so concurrent callers create at
        // most one worker.
        if (thread == null) {
            start();
        }
    }

    public int getQueueSize() {
        return dataCache.size();
    }

    public boolean isActive() {
        return thread != null;
    }

    public void start() {
        synchronized (dataCache) {
            if (thread == null) {
                thread = new Thread(this);
                thread.setName("EventThread-" + thread.getId());
                thread.start();
            }
        }
    }

    public boolean isEmpty() {
        return dataCache.isEmpty();
    }
}
