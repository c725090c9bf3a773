/*
 * Routes each broadcast payload to the configured broadcasts whose transmitters accept its type. A
 * lazily created singleton loads the broadcast list into a static list on start. It starts the
 * active ones whose transmitter is active and initializes with the broadcast's context, and stop
 * stops every loaded broadcast. broadcast classifies the payload as envelope, device or unknown
 * and hands it to each active broadcast whose transmitter accepts it; a failure in one is logged
 * and does not stop delivery to the rest.
 */
package kros.gate.factory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kros.common.enums.BroadcastType;
import kros.common.interfaces.IBroadcast;
import kros.common.interfaces.IBroadcastHandler;
import kros.common.interfaces.IDevice;
import kros.common.toolbox.Log;
import kros.envelope.interfaces.IEnvelope;
import kros.gate.primitives.Broadcast;

/**
 * Служба оповещений
 */
public class Broadcasts
        implements IBroadcastHandler {

    private static Broadcasts instance = null;

    /**
     * Static, so it is shared across instances; getBroadcasts returns this live list itself.
     */
    private static List<IBroadcast> broadcasts = new ArrayList<>();

    public static Broadcasts getInstance() {
        if (instance == null) {
            instance = new Broadcasts();
        }
        return instance;
    }

    /**
     * Создание списка рассылок
     */
    public void start() {
        // Clearing first keeps a repeated start from holding duplicate entries.
        broadcasts.clear();
        broadcasts.addAll(Broadcast.list());
        // Запуск активных рассылок
        for (IBroadcast b : broadcasts) {
            // Short-circuit order means init runs only for an active broadcast with an active
            // transmitter.
            if (b.isActive() && b.getTransmitter().isActive() && b.getTransmitter().init(b.getContext())) {
                b.updateContext();
                b.start();
                Log.log("tr-" + b.getTransmitter().getName(), "broadcast").debug("Broadcast " + b.getName() + " started");
            }
        }
    }

    /**
     * Остановка всех рассылок
     */
    public void stop() {
        for (IBroadcast b : broadcasts) {
            b.stop();
        }
    }

    @Override
    public void broadcast(Serializable o) {
        for (IBroadcast b : broadcasts) {
            if (b.isActive() && b.getTransmitter().isAccepted(getBroadcastType(o), b.getContext())) {
                try {
                    b.hold(o);
                } catch (Exception ex) {
                    Log.log("tr-" + b.getTransmitter().getName(), "broadcast-" + b.getName()).warn(ex, ex);
                }
            }
        }
    }

    private BroadcastType getBroadcastType(Object o) {
        // An object that is both an envelope and a device counts as Envelope, since this check
        // comes first.
        if (o instanceof IEnvelope) {
            return BroadcastType.Envelope;
        } else if (o instanceof IDevice) {
            return BroadcastType.Device;
        } else {
            return BroadcastType.Unknown;
        }
    }

    public static List<IBroadcast> getBroadcasts() {
        return broadcasts;
    }
}
