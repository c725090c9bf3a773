/*
 * Holds process-wide data for each device, keyed by a long device id: configuration maps, event
 * and log buffers, counters, signal and power values, and the ids flagged by setEndStatus. Every
 * caller reaches one shared instance through getInstance and sees the same concurrent maps. The
 * configuration setters and setOKDevices merge new entries into what is already stored instead of
 * replacing it. getEvents and getLogs create an empty container on first access. Several getters
 * return the live maps, so writes through them change the shared state directly.
 */
package kros.device.rc.pk.library;

import com.google.gson.JsonObject;

import config_parser.ValueDescription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoxForConfiguratorSingleton {

    /**
     * Lazy holder idiom: the JVM creates HOLDER_INSTANCE when this nested class is first
     * initialised, that is on the first getInstance call. Class initialisation makes that creation
     * happen once across threads.
     */
    public static class SingletonHolder {
        public static final BoxForConfiguratorSingleton HOLDER_INSTANCE = new BoxForConfiguratorSingleton();
    }

    public static BoxForConfiguratorSingleton getInstance() {
        return SingletonHolder.HOLDER_INSTANCE;
    }

    protected transient Map<Long, Map<String, ValueDescription>> configDevices = new ConcurrentHashMap<>();
    protected transient Map<Long, Map<String, ValueDescription>> configCurrent = new ConcurrentHashMap<>();
    protected transient Map<Long, Boolean> reserverdPower = new ConcurrentHashMap<>();
    protected transient Map<Long, Map<String, String>> OKDevices = new ConcurrentHashMap<>();
    protected transient Map<Long, Integer> countEvents = new ConcurrentHashMap<>();
    protected transient Map<Long, Integer> countLogs = new ConcurrentHashMap<>();
    /**
     * This is a list, not a set. setEndStatus does not check for duplicates and removeEndStatus
     * removes one occurrence, so a device flagged twice still reports isEndStatus true after one
     * removal.
     */
    protected transient List<Long> endStatus = new CopyOnWriteArrayList<>();
    protected transient Map<Long, Map<Long, JsonObject>> events = new ConcurrentHashMap<>();
    protected transient Map<Long, List<String>> logs = new ConcurrentHashMap<>();
    private final Map<Long, Integer> gsmSignal = new ConcurrentHashMap<>();
    private final Map<Long, String> powerValue = new ConcurrentHashMap<>();
    private final Map<Long, String> powerExt = new ConcurrentHashMap<>();

    /**
     * Returns the live map, so callers read and write power values through it directly; the same
     * holds for the other map-returning getters.
     */
    public Map<Long, String> getPowerValue() {
        return powerValue;
    }

    public Map<Long, String> getPowerExt() {
        return powerExt;
    }
    /**
     * Null when no current configuration has been stored for the device, or after
     * deleteCurrentConfig.
     */
    public Map<String, ValueDescription> getConfigCurrent(long deviceId) {
        return configCurrent.get(deviceId);
    }

    public Map<Long, Integer> getGsmSignal() {
        return gsmSignal;
    }

    public Map<Long, Integer> getCountEvents() {
        return countEvents;
    }

    public boolean isEndStatus(long deviceId) {
        return endStatus.contains(deviceId);
    }

    public void removeEndStatus(long deviceId) {
        endStatus.remove(deviceId);
    }

    public void setEndStatus(long deviceId) {
        endStatus.add(deviceId);
    }

    public void deleteEvents(long deviceId) {
        events.remove(deviceId);
    }

    public void deleteCurrentConfig(long deviceId) {
        configCurrent.remove(deviceId);
    }

    public void deleteLogs(long deviceId) {
        logs.remove(deviceId);
    }

    public synchronized void setCountEvents(long deviceId, int countEvents) {
        this.countEvents.put(deviceId, countEvents);
    }

    public Map<Long, Integer> getCountLogs() {
        return countLogs;
    }

    public synchronized void setCountLogs(long deviceId, int countLogs) {
        this.countLogs.put(deviceId, countLogs);
    }

    public Map<Long, JsonObject> getEvents(long deviceId) {
        // putIfAbsent makes creation atomic, so concurrent first callers share one map rather than
        // each installing its own.
        events.putIfAbsent(deviceId, new ConcurrentHashMap<>());
        return events.get(deviceId);
    }

    public synchronized void addEvent(long deviceId, Long id, JsonObject event) {
        getEvents(deviceId).put(id, event);
    }

    public synchronized void setEvents(long deviceId, Map<Long, JsonObject> events) {
        getEvents(deviceId).putAll(events);
    }

    public List<String> getLogs(long deviceId) {
        // Created lazily in the same way as events; setLogs appends to this list, so logs
        // accumulate until deleteLogs.
        logs.putIfAbsent(deviceId, new CopyOnWriteArrayList<>());
        return logs.get(deviceId);
    }

    public synchronized void setLogs(long deviceId, List<String> logs) {
        getLogs(deviceId).addAll(logs);
    }

    public Map<String, ValueDescription> getConfigDevices(long deviceId) {
        return configDevices.get(deviceId);
    }

    /**
     * Drops only the device configuration; events, logs, counters and the other entries for the id
     * stay.
     */
    public void removeDevice(long deviceId) {
        configDevices.remove(deviceId);
    }

    /**
     * The first call stores the caller's own map as the device entry; later calls copy new entries
     * into that stored map, overwriting equal keys. Example: {a=1} then {a=2, b=3} leaves {a=2,
     * b=3} inside the map passed first.
     */
    public synchronized void setConfigDevices(long deviceId, Map<String, ValueDescription> config) {
        Map<String, ValueDescription> configDevices = getConfigDevices(deviceId);
        if (configDevices == null)
            this.configDevices.put(deviceId, config);
        else {
            configDevices.putAll(config);
            this.configDevices.put(deviceId, configDevices);
        }
    }

    /**
     * Same first-store-then-merge rule as setConfigDevices, applied to the current configuration.
     */
    public synchronized void setConfigCurrent(long deviceId, Map<String, ValueDescription> config) {
        Map<String, ValueDescription> configCurrent = getConfigCurrent(deviceId);
        if (configCurrent == null)
            this.configCurrent.put(deviceId, config);
        else {
            configCurrent.putAll(config);
            this.configCurrent.put(deviceId, configCurrent);
        }
    }

    public Map<String, String> getOKDevices(long deviceId) {
        return OKDevices.get(deviceId);
    }

    /**
     * Same first-store-then-merge rule as the configuration setters.
     */
    public void setOKDevices(long deviceId, Map<String, String> OKDevices) {
        Map<String, String> OKStatus = getOKDevices(deviceId);
        if (OKStatus == null)
            this.OKDevices.put(deviceId, OKDevices);
        else {
            OKStatus.putAll(OKDevices);
            this.OKDevices.put(deviceId, OKStatus);
        }
    }

    public Map<Long, Boolean> getReserverdPower() {
        return reserverdPower;
    }
}
