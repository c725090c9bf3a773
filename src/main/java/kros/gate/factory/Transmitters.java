/*
 * Keeps a registry of transmitter objects keyed by their own names, filling it from the objects
 * Root lists under "kros.device.tr" and emptying it on stop. Each start loads a transmitter with
 * its settings section "transmitter.<name>.", unloads and replaces any earlier one of that name,
 * then sets it active from the ".active" setting, defaulting to true. The map is static, so every
 * instance shares one registry.
 */
package kros.gate.factory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kros.common.exceptions.TransmitterNotFoundException;
import kros.common.interfaces.ITransmitter;
import kros.common.server.settings.Settings;
import kros.common.toolbox.Log;
import kros.core.root.Root;

public class Transmitters {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Transmitters instance = null;
    private final static Map<String, ITransmitter> transmitters = new HashMap<>();

    public static Transmitters getInstance() {
        if (instance == null) {
            instance = new Transmitters();
        }

        return instance;
    }

    public void start() throws Exception {

        for (String s : Root.getInstance().requestObjectsList("kros.device.tr")) {
            start(s);
        }

    }

    /**
     * Any failure while requesting or casting the object is logged under the name and reported as
     * false instead of being thrown.
     */
    public boolean start(String name) throws IOException, ClassNotFoundException, Exception {
        try {
            return start((ITransmitter)Root.getInstance().requestObject(name, null));
        } catch (Exception ex) {
            Log.log("server", name).warn(ex, ex);
            return false;
        }
    }

    /**
     * Returns true only when load succeeds and the active setting is true; a transmitter that
     * loads but is configured inactive stays registered yet yields false.
     */
    public boolean start(ITransmitter transmitter) throws IOException {
        boolean loaded = false;

        try {

            String driverName = transmitter.getName();

            if (transmitter != null) {

                Map<String, Object> context = Settings.getInstance().getSection("transmitter." + driverName + ".");

                if (transmitter.load(context)) {
                    Log.log("tr-" + driverName, "transmitter").debug("Enabled. Loading...");

                    // Keeps one transmitter per name: starting "a" twice unloads the first with
                    // the current settings section, then stores the second.
                    if (transmitters.containsKey(driverName)) {
                        transmitters.get(driverName).unload(context);
                    }
                    transmitters.put(driverName, transmitter);

                    if (Settings.getInstance().get("transmitter." + driverName + ".active", true)) {
                        loaded = true;
                        transmitter.setActive(true);
                        Log.log("tr-" + driverName, "transmitter").debug("Registered ");

                    } else {
                        transmitter.setActive(false);
                        Log.log("tr-" + driverName, "transmitter").warn("Disabled");
                    }
                } else {
                    Log.log("tr-" + driverName, "transmitter").warn("Not registered");
                }

            }
        } catch (Exception ex) {
            Log.log("server", transmitter.getName()).warn("Error loading basedriver", ex);
        }
        return loaded;
    }

    public void stop(String driverName) {
        if (transmitters.containsKey(driverName)) {
            transmitters.get(driverName).unload(Settings.getInstance().getSection("transmitter." + driverName + "."));
            transmitters.remove(driverName);
        }

    }

    public void stop() {
        // Keys are copied first because stop(name) removes entries from the map being walked.
        List<String> names = new ArrayList<>();
        names.addAll(transmitters.keySet());

        for (String n : names) {
            stop(n);
        }

    }

    public ITransmitter getTransmitter(String name) throws TransmitterNotFoundException {
        if (transmitters.containsKey(name)) {
            return transmitters.get(name);
        } else {
            throw new TransmitterNotFoundException(name);
        }
    }

    /**
     * A fresh list, so callers cannot add or remove registry entries through it.
     */
    public List<ITransmitter> getTransmittersList() {
        return new ArrayList<>(transmitters.values());
    }

}
