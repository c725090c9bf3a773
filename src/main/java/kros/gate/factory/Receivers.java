/*
 * Keeps the gate's registry of receiver drivers, keyed by name, and ties each one to its settings
 * context and to the TCP and UDP listeners held by NetFactory. Drivers are obtained from Root by
 * name or passed in, given a context built from their Settings section plus the gate's handlers,
 * and then started, which opens a listener for each declared port that is not yet listening.
 * Stopping closes a port's listener only once no active driver of the same protocol still uses it,
 * and unloading drops the driver and its context. Repeated wakeUp calls ping active drivers on
 * background threads and reload any driver that goes too long without a successful answer.
 */
package kros.gate.factory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.enums.Protocol;
import kros.common.exceptions.ReceiverNotFoundException;
import kros.common.interfaces.IReceiver;
import kros.common.server.settings.Settings;
import kros.common.toolbox.Log;
import kros.core.root.Root;
import kros.gate.network.TCPListener;
import kros.gate.network.UDPListener;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Lazily created singleton; all registry state lives in static maps, so every instance would share
 * it.
 */
public class Receivers {

    /**
     * Number of wakeUp rounds a driver may go without a successful answer; the restart happens
     * once its counter exceeds this, that is on the eleventh unanswered round.
     */
    private static final int CHECK_WAKEUP_RESPONSE = 10;
    private static Receivers instance = null;
    /**
     * Loaded drivers keyed by their getName() value; the listener maps in NetFactory are keyed by
     * port instead, so several drivers can share one listener.
     */
    private static final Map<String, IReceiver> receivers = new ConcurrentHashMap<>();
    /**
     * Per-driver context map handed to the driver's load, unload and wakeUp calls; entries are
     * added and removed together with those in receivers.
     */
    private static final Map<String, Map<String, Object>> context = new ConcurrentHashMap<>();
    /**
     * Per-driver count of wakeUp rounds since the last successful answer; an entry exists only for
     * a driver that was active in some round.
     */
    private static final Map<String, Long> wakeUpControl = new ConcurrentHashMap<>();

    public static Receivers getInstance() {
        if (instance == null) {
            instance = new Receivers();
        }

        return instance;
    }

    /**
     * Asks Root for the names listed under kros.device.rc and loads each one; a failure of the
     * list request is logged and swallowed, while failures for single names are handled inside
     * load(String).
     */
    public void load() throws Exception {
        try {
            String[] list = Root.getInstance().requestObjectsList("kros.device.rc");
            for (String s : list) {
                load(s);
            }
        } catch (Exception ex) {
            Log.log("server", "receiver").warn(ex, ex);
        }

    }

    /**
     * Starts every registered driver; start(name) only logs drivers that are inactive.
     */
    public void start() throws Exception {
        for (String name : receivers.keySet()) {
            start(name);
        }
    }

    /**
     * Instantiates the named object through Root and registers it; any failure, including a failed
     * cast to IReceiver, is logged under the driver name and reported as false.
     */
    public boolean load(String name) {
        try {
            return load((IReceiver)Root.getInstance().requestObject(name, null));
        } catch (Exception ex) {
            Log.log("server", name).warn(ex, ex);
            return false;
        }
    }

    public boolean load(IReceiver receiver) {
        boolean loaded = false;
        String driverName = receiver.getName();

        if (receiver != null) {
            Log.log("rc-" + driverName, "receiver").debug("Loading...");

            // Settings are read by the prefix receiver.<name>., so the driver sees only its own
            // keys; updateContext writes back under the same prefix.
            Map<String, Object> currentContext = Settings.getInstance().getSection("receiver." + driverName + ".");

            // Pridanie do contextu parametric Gate pre obsluhu paketov
            currentContext.put("session.envelopeHandler", Envelopes.getInstance());
            currentContext.put("session.deviceHandler", Devices.getInstance());
            currentContext.put("session.krosGateUserHandler", KrosGateUsers.getInstance());

            // Protocol mode follows two tariff options: only option 7 gives PK5, only option 6
            // gives PK4, and both or neither remove the key so the driver gets no mode.
            if (Root.getInstance().isTarifOption(7) && !Root.getInstance().isTarifOption(6)) {
                currentContext.put("session.protocolMode", "PK5");
            } else if (!Root.getInstance().isTarifOption(7) && Root.getInstance().isTarifOption(6)) {
                currentContext.put("session.protocolMode", "PK4");
            } else {
                currentContext.remove("session.protocolMode");
            }

            // The driver may reject its context; only an accepted driver replaces an existing one
            // of the same name, and that old instance is unloaded first with the context it was
            // loaded with.
            if (receiver.load(currentContext)) {
                if (receivers.containsKey(driverName)) {
                    receivers.get(driverName).unload(context.get(driverName));
                }

                context.put(driverName, currentContext);
                receivers.put(driverName, receiver);

                // Writes the context back to Settings, including the session entries added above.
                updateContext(driverName, context.get(driverName));
            } else {
                Log.log("rc-" + driverName, "receiver").warn("Not registered");
            }
        }

        return loaded;
    }

    /**
     * A driver counts as started when every declared port has a listener for its protocol; a
     * driver with no ports, or whose protocol is neither TCP nor UDP, also counts as started. The
     * name must be registered.
     */
    public boolean isStarted(String driverName) {
        IReceiver receiver = receivers.get(driverName);
        if (receiver.getPorts().length == 0) {
            return true;
        } else {
            if (receiver.getProtocol() == Protocol.TCP) {
                for (int port : receiver.getPorts()) {
                    if (!NetFactory.getInstance().getTcpListeners().containsKey(port)) {
                        return false;
                    }
                }
            } else if (receiver.getProtocol() == Protocol.UDP) {
                for (int port : receiver.getPorts()) {
                    if (!NetFactory.getInstance().getUdpListeners().containsKey(port)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns true if the driver has no ports or at least one new listener was opened here; ports
     * that already have a listener, possibly opened for another driver, are skipped and do not set
     * the flag. For example, ports 5000 and 5001 with 5000 already listening give true through
     * 5001, while both already listening give false.
     */
    public boolean start(String driverName) {

        boolean loaded = false;

        IReceiver receiver = receivers.get(driverName);

        if (receiver.isActive()) {

            Log.log("rc-" + driverName, "receiver").debug("Enabled. Starting...");

            if (receiver.getPorts().length == 0) {
                loaded = true;
            } else {
                if (receiver.getProtocol() == Protocol.TCP) {
                    for (int port : receiver.getPorts()) {
                        if (!NetFactory.getInstance().getTcpListeners().containsKey(port)) {
                            try {
                                // A failure on one port is logged and the loop goes on to the next
                                // port.
                                TCPListener tcp = new TCPListener(port, receiver.isSsl());
                                NetFactory.getInstance().getTcpListeners().put(port, tcp);

                                Log.log("rc-" + driverName, "receiver").debug("TCP" + (receiver.isSsl() ? "/SSL" : "") + " Listener started on port " + port);
                                loaded = true;
                            } catch (IOException | SQLException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | CertificateException ex) {
                                Log.log("rc-" + driverName, "receiver").warn(ex, ex);
                            }
                        }
                    }
                } else if (receiver.getProtocol() == Protocol.UDP) {
                    for (int port : receiver.getPorts()) {
                        if (!NetFactory.getInstance().getUdpListeners().containsKey(port)) {
                            try {
                                UDPListener udp = new UDPListener(port);
                                NetFactory.getInstance().getUdpListeners().put(port, udp);
                                Log.log("rc-" + driverName, "receiver").debug("UDP Listener started on port " + port);
                                loaded = true;
                            } catch (IOException ex) {
                                Log.log("rc-" + driverName, "receiver").warn(ex, ex);
                            }
                        }
                    }
                }
            }
        } else {
            Log.log("server", driverName).warn("Disabled");
        }
        return loaded;
    }

    public void stop() {
        // Names are copied first so the loop runs over a fixed set.
        List<String> names = new ArrayList<>();
        names.addAll(receivers.keySet());

        for (String n : names) {
            stop(n);
        }

    }

    public void unload() {
        // Copied first because unload(name) removes entries from receivers while the loop runs.
        List<String> names = new ArrayList<>();
        names.addAll(receivers.keySet());

        for (String n : names) {
            unload(n);
        }
    }

    public void stop(String driverName) {

        if (receivers.containsKey(driverName)) {
            IReceiver rc = receivers.get(driverName);

            // Listeners are closed only when the driver reports itself inactive; for an active
            // driver this call leaves everything running.
            if (!rc.isActive()) {
                Log.log("rc-" + driverName, "receiver").debug("Unregistered ");

                for (int port : rc.getPorts()) {
                    // The driver is inactive here, so getDriversCount counts only other active
                    // drivers; a shared port stays open while any of them still uses it.
                    if (getDriversCount(rc.getProtocol(), port) == 0) {
                        if (rc.getProtocol() == Protocol.TCP) {
                            TCPListener tcp = (TCPListener) NetFactory.getInstance().getTcpListeners().get(port);
                            if (tcp != null) {
                                tcp.stop();
                                NetFactory.getInstance().getTcpListeners().remove(port);
                                Log.log("rc-" + driverName, "receiver").debug("TCP Listener stopped on port " + port);
                            } else {
                                Log.log("rc-" + driverName, "receiver").debug("TCP Listener was not started on port " + port);
                            }
                        } else if (rc.getProtocol() == Protocol.UDP) {
                            UDPListener udp = (UDPListener) NetFactory.getInstance().getUdpListeners().get(port);
                            if (udp != null) {
                                udp.stop();
                                NetFactory.getInstance().getUdpListeners().remove(port);
                                Log.log("rc-" + driverName, "receiver").debug("UDP Listener stopped on port " + port);
                            } else {
                                Log.log("rc-" + driverName, "receiver").debug("UDP Listener was not started on port " + port);
                            }
                        }
                    }
                }
            }
        }
    }

    public void unload(String driverName) {

        // The name must be registered. The driver leaves the registry before its unload runs, and
        // its context is dropped only afterwards so unload still receives it.
        IReceiver rc = receivers.get(driverName);
        receivers.remove(driverName);
        rc.unload(getContext(driverName));
        context.remove(driverName);

    }

    /**
     * Counts active drivers declaring this protocol and port; a driver listing the same port twice
     * counts twice.
     */
    private int getDriversCount(Protocol pro, int port) {
        int count = 0;
        for (IReceiver d : receivers.values()) {
            if (d.isActive()) {
                for (int p : d.getPorts()) {
                    if (port == p && (pro == d.getProtocol())) {
                        count += 1;
                    }
                }
            }

        }
        return count;
    }

    /**
     * Unknown names raise ReceiverNotFoundException rather than yielding null.
     */
    public IReceiver getReceiver(String name) throws ReceiverNotFoundException {
        if (receivers.containsKey(name)) {
            return receivers.get(name);
        } else {
            throw new ReceiverNotFoundException(name);
        }
    }

    /**
     * Clears the whole prefix before writing, so keys missing from the new map disappear from
     * Settings, then signals that settings should be saved.
     */
    private void updateContext(String name, Map<String, Object> context) {
        Settings.getInstance().clear("receiver." + name + ".");
        Settings.getInstance().putSection("receiver." + name + ".", context);
        Settings.getInstance().saveSettingsSignal();
    }

    /**
     * Returns a new list, so callers can iterate it while drivers are loaded or unloaded.
     */
    public List<IReceiver> getReceiversList() {
        return new ArrayList<>(receivers.values());
    }

    /**
     * Static, so the wake-up threads can read a driver's context; returns null for an unknown
     * name.
     */
    public static Map<String, Object> getContext(String driverName) {
        return context.get(driverName);
    }

    public List<IReceiver> getReceiversByPort(Protocol protocol, int port) {
        List<IReceiver> list = new ArrayList<>();
        for (IReceiver r : receivers.values()) {
            // ArrayUtils.toObject boxes the int ports so contains(port) compares Integers;
            // inactive drivers are included too.
            if (r.getProtocol() == protocol && Arrays.asList(ArrayUtils.toObject(r.getPorts())).contains(port)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Collects matches for every protocol in enum declaration order.
     */
    public List<IReceiver> getReceiversByPort(int port) {
        List<IReceiver> list = new ArrayList<>();
        for (Protocol p : Protocol.values()) {
            list.addAll(getReceiversByPort(p, port));
        }
        return list;
    }

    /**
     * Each call is one watchdog round: every active driver's counter is raised and a thread pings
     * it, resetting the counter on success; then any active driver whose counter exceeds the
     * threshold is reset and reloaded on its own thread. Inactive drivers lose their counter.
     */
    public synchronized void wakeUp() {

        for (IReceiver r : receivers.values()) {
            if (r.isActive()) {
                if (!wakeUpControl.containsKey(r.getName())) {
                    wakeUpControl.put(r.getName(), 0L);
                }
                // Counted before the ping thread starts, so the counter includes rounds whose
                // answer is still pending; eleven calls without a success in between trigger a
                // restart.
                wakeUpControl.put(r.getName(), wakeUpControl.get(r.getName()) + 1L);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (r.wakeUp(Receivers.getContext(r.getName()))) {
                            wakeUpControl.put(r.getName(), 0L);
                        } else {
                            Log.log("watchdog", "wake_up").warn(r.getName() + " Troubles (" + wakeUpControl.get(r.getName()) + "/" + CHECK_WAKEUP_RESPONSE + ")");
                        }
                    }
                }
                ).start();

            } else {
                if (wakeUpControl.containsKey(r.getName())) {
                    wakeUpControl.remove(r.getName());
                }
            }

        }
        for (IReceiver r : receivers.values()) {
            // Pings run asynchronously, so a success from the current round may arrive only after
            // this check.
            if (r.isActive() && wakeUpControl.containsKey(r.getName()) && wakeUpControl.get(r.getName()) > CHECK_WAKEUP_RESPONSE) {
                // Reset before the restart thread starts, so the next round does not launch a
                // second restart for the same driver.
                wakeUpControl.put(r.getName(), 0L);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Log.log("watchdog", "wake_up").warn(r.getName() + " restarting...");
                            // Full cycle by name: load(name) fetches a fresh object from Root,
                            // with a fixed one-second pause between unload and load.
                            stop(r.getName());
                            unload(r.getName());
                            Thread.sleep(1000L);
                            load(r.getName());
                            start(r.getName());
                            Log.log("watchdog", "wake_up").warn(r.getName() + " restarted!");
                        } catch (Exception ex) {
                            Log.log("watchdog", "wake_up").warn(ex, ex);
                        }
                    }
                }
                ).start();

            }
        }
    }
}
