/*
 * Serves the HTTP side of a device configurator: a browser client polls a device's state, reads
 * and edits its configuration, pulls events and logs, and sends raw commands, all keyed by the
 * numeric id parameter. Commands are never sent directly; they are appended to the device's
 * command queue, and progress is tracked in per-device concurrent maps that the status poll reads
 * back. A per-device reactor hooked into the envelope stream watches device replies and flags when
 * an upload or download has finished. Stored configs, events, logs and readings come from the
 * shared configurator box singleton.
 */
package kros.gate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.converter.IniConverter;
import config_parser.json.JSONConverter;
import config_parser.parser.Parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.ExtenderType;
import kros.common.enums.GuardStatus;
import kros.common.enums.SensorStatus;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IPhone;
import kros.common.interfaces.IReactor;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.server.settings.Settings;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.JsonHelper;
import kros.common.toolbox.Log;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.envelope.interfaces.IEnvelope;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.http.HttpHelper;
import kros.gate.primitives.Channel;
import kros.gate.primitives.DevicePhone;

import org.apache.commons.lang3.text.StrBuilder;

import static kros.common.enums.Command.DeleteLogs;
import static kros.common.enums.Command.FactoryReset;
import static kros.common.enums.Command.GetCondition;
import static kros.common.enums.Command.GetConfig;
import static kros.common.enums.Command.GetDoings;
import static kros.common.enums.Command.GetLog;
import static kros.common.enums.Command.LoadStop;
import static kros.common.enums.Command.Raw;
import static kros.common.enums.Command.Reboot;

public class ConfiguratorServlet extends HttpServlet{

    /**
     * Bit flags of an event's numeric state, read by isEorR: this bit chooses E over R, and any of
     * the three send bits below makes the letter upper case.
     */
    private static final int STATUS_E_OR_R = 0x0001;

    private static final int STATUS_IS_SEND_GPRS = 0x0002;

    private static final int STATUS_IS_SEND_SMS = 0x0004;

    private static final int STATUS_IS_SEND_LAN = 0x0008;

    private static final String LOG_NAME = "Configurator";

    /**
     * Per-device operation code read by the status poll: 3 means idle with all commands allowed, 4
     * config download, 5 config upload, 6 log load and 7 event load. Finished operations set it
     * back to 3, and 10 and 11 are only ever reported as they stand.
     */
    Map<Long, Long> statusDevice = new ConcurrentHashMap<>();

    /**
     * Shared by all devices; reloaded each time a new device registers and set to null once the
     * last reactor is removed on exit, so getProperties needs at least one registered device.
     */
    Properties properties;//свойства для формирования подсказки для события

    /**
     * Start instant of a config upload or download; the default progress branch of sendResponse
     * turns its age into a percent of 30 seconds.
     */
    Map<Long, Instant> timeDevice = new ConcurrentHashMap<>();

    /**
     * One ConfiguratorReactor per device, created on its first status poll; its presence keeps a
     * second hook from being added, and exit removes the entry.
     */
    Map<Long, IReactor> boxHooks = new ConcurrentHashMap<>();

    /**
     * Only the head value "4" is used: it marks that an ini config was posted and an upload into
     * the device is pending, which changes how configset and configstate treat the working config.
     */
    Map<Long, Queue<String>> queueCommand = new ConcurrentHashMap<>();

    /**
     * Working copy of each device's config as edited in the browser; filled from the box, from a
     * posted ini text or from merged JSON, and converted back to ini for export or upload.
     */
    Map<Long, Map<String, ValueDescription>> config = new ConcurrentHashMap<>();

    /**
     * Partial changes staged by configset when no full upload is pending; upload command 31 sends
     * these in preference to the whole config and then drops them.
     */
    Map<Long, Map<String, ValueDescription>> keys = new ConcurrentHashMap<>();

    /**
     * Names of config keys the client should refresh, filled by the first updatestatus call or by
     * sendResponse when the box reports current values, and drained by the next updatestatus call.
     */
    Map<Long, JsonArray> needUpdate = new ConcurrentHashMap<>();

    /**
     * Presence marks a running signal-poll timer for the device; the value, 0 at start, is shown
     * only when the box holds no reported signal.
     */
    Map<Long, Integer> gsmSignal = new ConcurrentHashMap<>();

    Map<Long, Integer> percentwork = new ConcurrentHashMap<>();

    /**
     * Time of the last status poll that started or refreshed the signal timer; the timer task
     * cancels itself once this is more than 120 seconds old.
     */
    Map<Long, Instant> lastPollGsmSignal = new ConcurrentHashMap<>();

    /**
     * Entry exists while an operation is in progress; sendResponse computes a percent only while
     * it exists and removes it when the operation ends.
     */
    Map<Long, Boolean> progressDevice = new ConcurrentHashMap<>();

    /**
     * Set by the reactor when the device's replies show the operation has completed; sendResponse
     * then reports 100 percent and returns the status to 3.
     */
    Map<Long, Boolean> progressEndDevice = new ConcurrentHashMap<>();

    /**
     * Host reported to the client as temp_server.ip; read once from settings, falling back to
     * localhost.
     */
    String address = Settings.getInstance().get("server.address", "localhost");

    /**
     * Handles uploads from the client: a cmd parameter exports or imports an ini config, otherwise
     * configset posts JSON config values. Any exception, including a missing or non-numeric id,
     * ends in the generic error packet and a debug log entry.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // The id parameter is required and must parse as a long; otherwise the catch below
            // answers with the error packet.
            long id = Long.parseLong(req.getParameter("id"));
            Devices.getInstance().get(id);
            if (req.getParameter("cmd") != null) {
                switch (req.getParameter("cmd")) {
                    case "2": {//сохранить конфиг в ini - файл
                        StringBuilder b = new StringBuilder();
                        // Lines starting with ua or ec are dropped from the exported file; the
                        // kept lines are rejoined with newlines and encoded in windows-1251 before
                        // being sent as config.ini.
                        Arrays.asList(IniConverter.toIni(config.get(id)).split("\n"))
                                .stream().filter(s -> !s.startsWith("ua"))
                                .filter(s -> !s.startsWith("ec"))
                                .forEach(s -> b.append(s).append("\n"));
                        uploadXML(req, resp, b.toString().getBytes("windows-1251"), "config.ini", "windows-1251");
                        break;
                    }
                    case "4": {//загрузить конфиг в устройство
                        // A fresh queue replaces any earlier one, so its head is "4" afterwards
                        // and later configset posts merge into this config instead of being staged
                        // in keys.
                        Queue<String> queue = new LinkedList<>();
                        queue.add("4");
                        queueCommand.put(id, queue);
                        ArrayList<String> ini = new ArrayList<>();

                        // The ini text is taken from parameter names, not values, so the posted
                        // body is expected to arrive as one bare key; id, configset, cmd and file
                        // are skipped in any letter case.
                        req.getParameterMap().forEach((key, value) -> {
                            if (!"id".equalsIgnoreCase(key)
                                    && !"configset".equalsIgnoreCase(key)
                                    && !"cmd".equalsIgnoreCase(key)
                                    && !"file".equalsIgnoreCase(key)) {
                                ini.add(key);
                            }
                        });
                        // Only the first collected name is parsed; with none left, get(0) throws
                        // and the request ends in the error packet. The parsed map replaces the
                        // device's working config outright.
                        HashMap<String, ValueDescription> parseConfig = Parser.parseConfig(ini.get(0));
                        config.put(id, parseConfig);
                        sendOK(resp);
                        break;
                    }
                    default:
                        sendErrorMessage(resp, "command not supported");
                        break;
                }
            } else if (req.getParameter("configset") != null) {
                // As with the ini upload, the JSON text arrives as a parameter name; every name
                // except id and configset is collected.
                ArrayList<String> json = new ArrayList<>();
                req.getParameterMap().forEach((key, value) -> {
                    if (!"id".equalsIgnoreCase(key) && !"configset".equalsIgnoreCase(key)) {
                        //пока не указана кнопка загрузить конфиг- копим данные
                        json.add(key);
                    }
                });
                // While an upload is pending, posted values overwrite matching keys of the working
                // config, or start it when none exists; json.get(0) throws on an empty post and
                // ends in the error packet.
                if (queueCommand.containsKey(id) && "4".equals(queueCommand.get(id).peek())) {//загрузить в устройство
                    if (config.containsKey(id)) {
                        Map<String, ValueDescription> convertJSONToMapCommand = JSONConverter.convertJSONToMap(json.get(0));
                        Map<String, ValueDescription> convertJSONToMap = config.get(id);
                        convertJSONToMap.putAll(convertJSONToMapCommand);
                        config.put(id, convertJSONToMap);
                    } else {
                        config.put(id, JSONConverter.convertJSONToMap(json.get(0)));
                    }
                    sendOK(resp);
                } else //копим данные для изменения
                {
                    if (json.isEmpty()) {
                        sendErrorMessage(resp, "не выбраны данные для изменения");
                    } else {
                        // Without a pending upload the values are staged in keys, replacing any
                        // earlier staged set rather than merging with it.
                        Map<String, ValueDescription> convertJSONToMapCommand = JSONConverter.convertJSONToMap(json.get(0));
                        keys.put(id, convertJSONToMapCommand);
                        sendOK(resp);
                    }
                }
            } else {
                sendErrorMessage(resp, "error");
            }
        } catch (Exception e) {
            sendErrorMessage(resp, "error");
            Log.log(LOG_NAME, "configurator").debug(e, e);
        }
    }

    /**
     * Answers the client's polling and command requests for one device; the first parameter
     * present among statusdevice, configstate, updatestatus, getlog, version, exit, getmessage and
     * cmd decides the action. Any exception, including a missing or non-numeric id, ends in the
     * fault packet.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            long id = Long.parseLong(req.getParameter("id"));
            IDevice dev = Devices.getInstance().get(id);
            if (req.getParameter("statusdevice") != null) {
                // A faulty channel yields the fault packet, whose status 1 tells the client that
                // no commands may be sent.
                if (!dev.isChanFault()) {
                    // When the device has flagged its config as dropped, all per-device progress
                    // state is cleared first, so this poll goes through the initialisation branch
                    // below.
                    if (dev.isDropConfig()) {
                        resetCondition(dev);
                        dev.setDropConfig(false);
                    }
                    if (statusDevice.containsKey(id)) {
                        int status = statusDevice.get(id).intValue();
                        // Statuses 4, 5, 6, 7, 10 and 11 fall through to the same call and report
                        // themselves; any other stored value, including 3, is reported as 3.
                        switch (status) {
                            case 4: {
                                //загрузить конфиг
                            }
                            case 5: {
                                //сохранить конфиг
                            }
                            case 6: {
                                //загрузить логи
                            }
                            case 7: {
                                //загрузить события
                            }
                            case 10: {
                            }
                            case 11: {
                                sendResponse(dev, resp, status, "", "");
                                break;
                            }
                            default:
                            {
                                sendResponse(dev, resp, 3, "", "");//разрешены все команды
                                break;
                            }
                        }
                    } else //инициализация устройства
                    {
                        // First poll for the device: the reactor is registered with the envelope
                        // hooks only once per device, and the event text properties are reloaded
                        // for every device.
                        if (!boxHooks.containsKey(id)) {
                            ConfiguratorReactor configuratorReactor = new ConfiguratorReactor("", id);
                            Envelopes.getInstance().addHook(configuratorReactor);
                            boxHooks.put(id, configuratorReactor);
                            properties = loadProperties();
                        }
                        // The first answer reports status 3 with cfg 100 and rcfg 2, and storing 3
                        // sends later polls through the switch above.
                        sendResponse(dev, resp, 3, "100", "2");
                        statusDevice.put(id, (long) 3);
                    }
                } else {
                    faultResponse(resp);
                }
            } else if (req.getParameter("configstate") != null) {
                if (req.getParameter("configstate").isEmpty()) {
                    // An empty configstate returns the whole working config; its source depends on
                    // the pending upload flag, whether a working config exists, and whether keys
                    // are staged.
                    if (queueCommand.containsKey(id) && "4".equals(queueCommand.get(id).peek())) {//загрузить в устройство
                        HttpHelper.sendJson(resp, JSONConverter.createFullJSON(config.get(id).values()).toString());
                    } else if (config.containsKey(id)) {
                        // An empty working config is refreshed from the box; staged keys are
                        // merged into it and sent; otherwise the box copy replaces it.
                        if (config.get(id).values().isEmpty()) {
                            Map<String, ValueDescription> configDevices = getBox().getConfigDevices(id);
                            config.put(id, configDevices);
                            HttpHelper.sendJson(resp, JSONConverter.createFullJSON(configDevices.values()).toString());
                        } else if (keys.containsKey(id)) {
                            // Staged keys overwrite the working config but stay staged, so command
                            // 31 still sends only them.
                            config.get(id).putAll(keys.get(id));
                            HttpHelper.sendJson(resp, JSONConverter.createFullJSON(config.get(id).values()).toString());
                        } else {
                            Map<String, ValueDescription> configDevices = getBox().getConfigDevices(id);
                            config.put(id, configDevices);
                            HttpHelper.sendJson(resp, JSONConverter.createFullJSON(configDevices.values()).toString());
                        }
                    } else//загрузка для синхронизации перед сохранением в ини
                    {
                        // With no working config the box copy becomes it, so a later ini export
                        // has current values.
                        Map<String, ValueDescription> configDevices = getBox().getConfigDevices(id);
                        config.put(id, configDevices);
                        HttpHelper.sendJson(resp, JSONConverter.createFullJSON(configDevices.values()).toString());
                    }
                } else {
                    // A non-empty configstate is a key prefix matched against lower-cased box
                    // keys, so only a lower-case prefix can match; for example co returns every
                    // key starting with co, and no match gives an error answer.
                    Map<String, ValueDescription> tmp = new HashMap<>();
                    Map<String, ValueDescription> configDevices = getBox().getConfigDevices(id);
                    for (Entry<String, ValueDescription> e : configDevices.entrySet()) {
                        if (e.getKey().toLowerCase().startsWith(req.getParameter("configstate"))) {
                            tmp.put(e.getKey(), e.getValue());
                        }
                    }
                    if (!tmp.isEmpty()) {
                        HttpHelper.sendJson(resp, JSONConverter.createFullJSON(tmp.values()).toString());
                    } else {
                        sendError(resp, "Ключ конфигурации не найден");
                    }
                }
            } else if (req.getParameter("updatestatus") != null) {
                // Two-phase refresh: the first call records every box key in needUpdate and
                // returns all values; the next call returns only the recorded keys and clears the
                // record. sendResponse can also fill the record.
                if (needUpdate.containsKey(id)) {
                    JsonArray ar = needUpdate.get(id);
                    Set<String> needUpdateList = new HashSet<>();
                    for (int i = 0; i < ar.size(); i++) {
                        needUpdateList.add(ar.get(i).getAsString());
                    }
                    Map<String, ValueDescription> configDevices = new ConcurrentHashMap<>();
                    Map<String, ValueDescription> configich = getBox().getConfigDevices(id);
                    // Keys listed in needUpdate but absent from the box are left out of the
                    // answer.
                    configich.keySet().stream().filter((key) -> (needUpdateList.contains(key)))
                            .forEachOrdered((key) -> {
                                configDevices.put(key, configich.get(key));
                            });

                    needUpdate.remove(id);
                    HttpHelper.sendJson(resp, JSONConverter.createFullJSONWithoutConfig(configDevices.values()).toString());
                } else if (!getBox().getConfigDevices(id).isEmpty()) {
                    JsonArray jsonArray = new JsonArray();
                    Map<String, ValueDescription> configDevices = getBox().getConfigDevices(id);
                    configDevices.forEach((key, value) -> {
                        jsonArray.add(new JsonPrimitive(key));
                    });
                    needUpdate.put(id, jsonArray);
                    HttpHelper.sendJson(resp, JSONConverter.createFullJSONWithoutConfig(configDevices.values()).toString());
                }

            } else if (req.getParameter("getlog") != null) {
                try {
                    // The log file is log followed by the id and .txt in the process working
                    // directory; a read failure sends the file not found error packet.
                    final String workingDirectory = System.getProperty("user.dir");
                    Path path = Paths.get(workingDirectory + File.separatorChar + "log" + id + ".txt");
                    List<String> lines = new ArrayList<>();
                    try {
                        lines = Files.readAllLines(path);
                    } catch (Exception e) {
                        sendErrorMessage(resp, "file not found");
                    }

                    JsonObject jo = new JsonObject();
                    //просмотр логов
                    if (req.getParameter("count") != null) {
                        jo.addProperty("number", req.getParameter("record"));
                        // count 0 with record 0 or empty returns every line; each line is split on
                        // single spaces into time, date, type code and text, and MS maps to type
                        // 0, WR to 1, anything else to 2.
                        if (req.getParameter("count").equals("0")
                                && (req.getParameter("record").equals("0")
                                || req.getParameter("record").isEmpty())) {
                            JsonArray jsonArray = new JsonArray();
                            for (int i = 0; i < lines.size(); i++) {
                                JsonObject object = new JsonObject();
                                String[] array = lines.get(i).split(" ");
                                object.addProperty("date", array[1]);
                                object.addProperty("time", array[0]);
                                object.addProperty("type", (array[2].equals("MS"))
                                        ? "0" : ((array[2].equals("WR")) ? "1" : "2"));
                                object.addProperty("text", array[3]);
                                jsonArray.add(object);
                            }
                            jo.add("log", jsonArray);
                        } else {
                            JsonArray jsonArray = new JsonArray();
                            // An empty count means one, and record is the first index. With record
                            // 10, count 5 and 100 lines, to is min(15, 99) = 15, so indexes 10
                            // through 15 are sent; count 0 with a non-zero record runs to the last
                            // line.
                            int count = (req.getParameter("count").isEmpty()) ? 1
                                    : Integer.parseInt(req.getParameter("count"));
                            int from = Integer.parseInt(req.getParameter("record"));
                            int to = (count == 0) ? lines.size() - 1 : Math.min(from + count, lines.size() - 1);
                            for (int i = from; i <= to; i++) {
                                JsonObject object = new JsonObject();
                                String[] array = lines.get(i).split(" ");
                                object.addProperty("date", array[1]);
                                object.addProperty("time", array[0]);
                                object.addProperty("type", (array[2].equals("MS"))
                                        ? "0" : ((array[2].equals("WR")) ? "1" : "2"));
                                object.addProperty("text", array[3]);
                                jsonArray.add(object);
                            }
                            jo.add("log", jsonArray);
                        }

                        HttpHelper.sendJson(resp, jo.toString());
                    }
                } catch (Exception e) {
                    sendErrorMessage(resp, "error");
                    Log.log(LOG_NAME, "").error(e, e);
                }
            } else if (req.getParameter("version") != null) {//проверка активности
                // Activity ping: echoes the version back and clears the device's progress and
                // staged config state through resetCondition.
                JsonObject statprogress = new JsonObject();
                statprogress.addProperty("version", req.getParameter("version"));
                resetCondition(dev);
                HttpHelper.sendJson(resp, statprogress.toString());
            } else if (req.getParameter("exit") != null) {
                // Queues raw ec and a config read for the device before the box's stored config,
                // events and logs are discarded and the reactor entry is forgotten.
                Queue<CommandDescriptor> commandsQueue = dev.getCommandsQueue();
                commandsQueue.add(new CommandDescriptor(Command.Raw, "ec"));
                commandsQueue.add(new CommandDescriptor(GetConfig));
                getBox().removeDevice(id);
                getBox().deleteCurrentConfig(id);
                getBox().deleteEvents(id);
                getBox().deleteLogs(id);
                boxHooks.remove(id);
                // Event text properties are dropped once no device has a registered reactor.
                if (boxHooks.isEmpty()) {
                    properties = null;
                }
                sendOK(resp);
            } else if (req.getParameter("getmessage") != null) {//список сообщений
                JsonArray array = new JsonArray();
                // Events are listed in key order; for each, the state flags give the E, e, R or r
                // prefix, and the upper-case prefix plus event code is the properties key for its
                // text. A failing entry is logged and skipped.
                getBox().getEvents(id).keySet().stream().sorted()
                        .forEach((key) -> {
                            try {
                                JsonObject value = (JsonObject) getBox().getEvents(id).get(key);
                                final String e_or_R = isEorR(value.get("state").getAsString());
                                String properties1 = getProperties(e_or_R.toUpperCase()
                                        + value.get("event").getAsString());
                                try {
                                    value.addProperty("text", properties1);
                                    value.addProperty("event", e_or_R + value.get("event").getAsString());
                                } catch (Exception ex) {
                                    Log.log(LOG_NAME, "configurator").debug("Ошибка при использовании eventconverter для кода " + value.get("event").getAsString(), ex);
                                }
                                array.add(value);
                            } catch (Exception ex) {
                                Log.log(LOG_NAME, "configurator").debug("Ошибка при формировании строки событий прибора", ex);
                            }
                        });
                // An empty list answers with an error packet instead of an empty JSON array.
                if (array.size() == 0) {
                    sendErrorMessage(resp, "events is empty");
                } else {
                    HttpHelper.sendJson(resp, array.toString());
                }
            } else if (req.getParameter("cmd") != null) {
                Queue<CommandDescriptor> commandsQueue = dev.getCommandsQueue();
                switch (req.getParameter("cmd")) {
                    case "100": {
                        //send command to device
                        StrBuilder builder = new StrBuilder();
                        req.getParameterMap().forEach((key, value) -> {
                            if (!key.equals("id") && !key.equals("cmd")) {
                                builder.append(value[0]);
                            }
                        });
                        commandsQueue.add(new CommandDescriptor(Raw, builder));
                        sendOK(resp);
                        break;
                    }
                    case "2": {//сохранение ini
                        // Unlike the POST export, this export keeps every line, and it discards
                        // the working config afterwards so the next configstate reloads from the
                        // box.
                        String ini = IniConverter.toIni(config.get(id));
                        uploadXML(req, resp, ini.getBytes("windows-1251"), "config.ini", "windows-1251");
                        config.remove(id);
                        break;
                    }
                    case "31": {//загрузка в устройство
                        // Starting an upload clears the pending flag set by the ini post. A
                        // request with continue only acknowledges; otherwise status 5, the
                        // progress flag and the start time are set before the ini is queued.
                        queueCommand.remove(id);
                        if (req.getParameter("continue") != null) {
                            sendOK(resp);
                        } else {
                            statusDevice.put(id, (long) 5);
                            progressDevice.put(id, true);
                            timeDevice.put(id, Instant.now());
                            // Staged keys win over the full working config. The reactor receives
                            // the same ini lines as expected replies, so it can report completion
                            // once the device echoes each key-value pair.
                            if (keys.containsKey(id)) {
                                String ini = IniConverter.toIni(keys.get(id));
                                ini = ini + "\n";
                                if (boxHooks.containsKey(id)) {
                                    ConfiguratorReactor get = (ConfiguratorReactor) boxHooks.get(id);
                                    get.setCommand(ini);
                                }
                                sendHugeCommands(ini, commandsQueue, resp);
                                keys.remove(id);
                            } else if (config.containsKey(id) && !keys.containsKey(id)) {
                                String ini = IniConverter.toIni(config.get(id));
                                ini = ini + "\n";
                                if (boxHooks.containsKey(id)) {
                                    ConfiguratorReactor get = (ConfiguratorReactor) boxHooks.get(id);
                                    get.setCommand(ini);
                                }
                                if (config.containsKey(id)) {
                                    sendHugeCommands(ini, commandsQueue, resp);
                                } else {
                                    sendErrorMessage(resp, "error");
                                }
                            } else {
                                sendErrorMessage(resp, "not found command to device");
                            }
                        }
                        break;
                    }
                    case "32": {//загрузка из устройства
                        // Download: status 4, the progress flag and the start time are set and a
                        // config read is queued; the reactor marks completion when a reply
                        // containing EC- arrives.
                        queueCommand.remove(id);
                        if (req.getParameter("continue") != null) {
                            HttpHelper.sendJson(resp, makeOkResponse(), "");
                        } else {
                            progressDevice.put(id, true);
                            timeDevice.put(id, Instant.now());
                            statusDevice.put(id, (long) 4);
                            commandsQueue.add(new CommandDescriptor(GetConfig, 1));
                            sendContinue(resp);
                        }
                        break;
                    }
                    case "91": {//загрузка событий
                        if (req.getParameter("continue") != null) {
                            sendOK(resp);
                        } else {
                            // A repeat request while status is already 7 only answers continue, so
                            // a running event load is not restarted; otherwise stored events are
                            // cleared before the device is asked for them.
                            if (!statusDevice.isEmpty() && statusDevice.get(id) == 7) {
                                sendContinue(resp);
                            } else {
                                getBox().deleteEvents(id);
                                statusDevice.put(id, (long) 7);
                                progressDevice.put(id, true);
                                commandsQueue.add(new CommandDescriptor(GetDoings, ""));
                                sendContinue(resp);
                            }
                        }
                        break;
                    }
                    case "92": {//сохранение событий
                        // name, если пустое - то назвать export.xml
                        try {
                            // Builds one text line per event in key order: key, date, time, ID,
                            // prefixed event code, its text, then the part, zone, user and
                            // extender fields. A malformed entry is logged and left out.
                            StrBuilder sb = new StrBuilder();
                            getBox().getEvents(id).keySet().stream().sorted()
                                    .forEach((key) -> {
                                        try {
                                            JsonObject value = (JsonObject) getBox().getEvents(id).get(key);
                                            final String state = value.getAsJsonObject().get("state").getAsString();
                                            final String e_or_R = isEorR(state);
                                            sb.append(key).append(" ")
                                                    .append(value.get("date").getAsString()).append(" ").append(value.get("time").getAsString())
                                                    .append(" ID: ").append(value.get("id").getAsString())
                                                    .append(" ").append(e_or_R).append(value.get("event").getAsString())
                                                    .append(" ").append(getProperties(e_or_R.toUpperCase() + value.get("event").getAsString()))
                                                    .append(" РЗД : ").append(value.get("part").getAsString())
                                                    .append(" ЗОНА : ").append(value.get("zona").getAsString())
                                                    .append(" ПЛЗ : ").append(value.get("user").getAsString())
                                                    .append(" РАСШ: ").append(value.get("ext").getAsString())
                                                    .append(" ").append("\n");
                                        } catch (Exception ex) {
                                            Log.log(LOG_NAME, "configurator").error(ex, ex);
                                        }
                                    });
                            if (sb.isEmpty()) {
                                sendErrorMessage(resp, "empty events");
                                Log.log(LOG_NAME, "configurator").warn("events list is empty for device= " + id);
                            } else {
                                // The file name comes from the name parameter, and uploadXML falls
                                // back to export.xml when it is missing or empty.
                                uploadXML(req, resp, sb.toString().getBytes("windows-1251"), req.getParameter("name"), "windows-1251");
                            }
                        } catch (Exception e) {
                            sendErrorMessage(resp, "fault in process save events");
                            Log.log(LOG_NAME, "configurator").error("fault in process save events for device " + id, e);
                        }
                        break;
                    }
                    case "81": {//загрузка логов
                        if (req.getParameter("continue") != null) {
                            sendOK(resp);
                        } else {
                            // Same guard as the event load, with status 6 marking a running log
                            // load. A new load clears the stored logs and their count, then asks
                            // for logs from a fixed timestamp parsed from a constant string.
                            if (!statusDevice.isEmpty() && statusDevice.get(id) == 6) {
                                sendContinue(resp);
                            } else {
                                getBox().deleteLogs(id);
                                getBox().setCountLogs(id, 0);
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Date date = dateFormat.parse("2000-01-22T09:01:08");
                                long time = date.getTime();
                                progressDevice.put(id, true);
                                statusDevice.put(id, (long) 6);
                                commandsQueue.add(new CommandDescriptor(GetLog, new Timestamp(time)));
                                sendContinue(resp);
                            }
                        }
                        break;
                    }
                    case "82": {//стоп загрузки логов
                        commandsQueue.add(new CommandDescriptor(LoadStop));
                        sendOK(resp);
                        break;
                    }
                    case "83": {//стереть логи
                        commandsQueue.add(new CommandDescriptor(DeleteLogs));
                        sendOK(resp);
                        break;
                    }
                    case "84": {//сохранить логи
                        StrBuilder str = new StrBuilder();
                        str.append("Логи прибора:").append("\n");
                        getBox().getLogs(id).forEach((logLine) -> {
                            str.append(logLine).append("\n");
                        });
                        uploadXML(req, resp, str.toString().getBytes(), req.getParameter("name"), "windows-1251");
                        break;
                    }
                    case "41": {//установить скорость
                        if (req.getParameter("speed") != null) {
                            // The requested speed is appended to ep- and sent raw; an absent speed
                            // parameter yields an error packet.
                            commandsQueue.add(new CommandDescriptor(Raw, "ep-" + req.getParameter("speed")));
                            sendOK(resp);
                        } else {
                            sendErrorMessage(resp, "speed empty");
                        }
                        break;
                    }
                    case "42": {//сбросить скорость
                        commandsQueue.add(new CommandDescriptor(Raw, "ad"));
                        sendOK(resp);
                        break;
                    }
                    case "43": {//установить расширитель
                        if (req.getParameter("ext") != null) {
                            // An empty ext sends er, otherwise ef followed by the value; an absent
                            // parameter yields an error packet.
                            String command = (req.getParameter("ext").isEmpty()) ? "er"
                                    : "ef" + req.getParameter("ext");
                            commandsQueue.add(new CommandDescriptor(Raw, command));
                            sendOK(resp);
                        } else {
                            sendErrorMessage(resp, "ext empty");
                        }
                        break;
                    }
                    case "44": {//установить расширитель на зону
                        if (req.getParameter("ext") != null) {
                            // Sends ea followed by the ext value as given.
                            String command = "ea" + req.getParameter("ext");
                            commandsQueue.add(new CommandDescriptor(Raw, command));
                            sendOK(resp);
                        } else {
                            sendErrorMessage(resp, "ext empty");
                        }
                        break;
                    }
                    case "45": {//установить радиоканальность
                        if (req.getParameter("radio") != null) {
                            // Builds xxpg, the radio value and -1; for radio 3 the raw command is
                            // xxpg3-1.
                            String command = "xxpg" + req.getParameter("radio") + "-1";
                            commandsQueue.add(new CommandDescriptor(Raw, command));
                            sendOK(resp);
                        } else {
                            sendErrorMessage(resp, "radio empty");
                        }
                        break;
                    }
                    case "61": {//установить работу секции
                        // Both section commands append zona to a fixed prefix, ss1- for section
                        // work and ss2- for disarming.
                        commandsQueue.add(new CommandDescriptor(Raw, "ss1-" + req.getParameter("zona")));
                        sendOK(resp);
                        break;
                    }
                    case "62": {//установить снятие с охраны
                        commandsQueue.add(new CommandDescriptor(Raw, "ss2-" + req.getParameter("zona")));
                        sendOK(resp);
                        break;
                    }
                    case "51": {//включить реле
                        // The relay number in ok is sent as kk followed by the number and -1 to
                        // switch on or -0 to switch off, so ok 2 gives kk2-1. An absent ok
                        // parameter throws and ends in the fault packet.
                        if (!req.getParameter("ok").isEmpty()) {
                            commandsQueue.add(new CommandDescriptor(Raw, "kk" + req.getParameter("ok") + "-1"));
                            sendOK(resp);
                        } else {
                            sendErrorMessage(resp, "ok empty");
                        }
                        break;
                    }
                    case "52": {//выключить реле
                        if (!req.getParameter("ok").isEmpty()) {
                            commandsQueue.add(new CommandDescriptor(Raw, "kk" + req.getParameter("ok") + "-0"));
                            sendOK(resp);
                        } else {
                            sendErrorMessage(resp, "ok empty");
                        }
                        break;
                    }
                    case "21": {//перезагрузить контроллер
                        commandsQueue.add(new CommandDescriptor(Reboot, ""));
                        sendOK(resp);
                        break;
                    }
                    case "22": {//заводские настройки
                        // The OK answer goes out before a config read is queued behind the reset,
                        // so the refreshed config reaches the client through later polls.
                        commandsQueue.add(new CommandDescriptor(FactoryReset, "ep"));
                        sendOK(resp);
                        commandsQueue.add(new CommandDescriptor(GetConfig, 1));
                        break;
                    }
                    case "14": {//обучение ключа
                        // Key learning and key erasing only set the progress flag; no start time
                        // is recorded here.
                        commandsQueue.add(new CommandDescriptor(Raw, "ul-1"));
                        progressDevice.put(id, true);
                        sendOK(resp);
                        break;
                    }
                    case "13": {//стереть ключи
                        commandsQueue.add(new CommandDescriptor(Raw, "ul-2"));
                        progressDevice.put(id, true);
                        sendOK(resp);
                        break;
                    }
                }
            } else {
                sendErrorMessage(resp, "error");
            }
        } catch (Exception ex) {
            Log.log(LOG_NAME, "configurator").debug(ex, ex);
            faultResponse(resp);
        }
    }

    /**
     * Queues an ini text as raw commands. Text of at most 96 characters goes as one command after
     * a continue answer; longer text is split into line groups, a group being closed once it
     * already exceeds 96 characters, and the answer is OK. With 40-character lines a group grows
     * to 40, 81, then 122 characters, so each holds three lines.
     */
    private void sendHugeCommands(String ini, Queue<CommandDescriptor> commandsQueue, HttpServletResponse resp) throws IOException, InterruptedException {
        if (ini.length() > 96) {
            StringJoiner joiner = new StringJoiner("\n");
            for (String s : ini.split("\n")) {
                if (joiner.length() > 96) {
                    commandsQueue.add(new CommandDescriptor(Command.Raw, joiner.toString()));
                    joiner = new StringJoiner("\n");
                }
                joiner.add(s);
            }
            if (joiner.length() != 0) {
                commandsQueue.add(new CommandDescriptor(Command.Raw, joiner.toString()));
            }
            sendOK(resp);
        } else {
            sendContinue(resp);
            commandsQueue.add(new CommandDescriptor(Command.Raw, ini));
        }
    }

    /**
     * Starts a five-minute signal poll for the device unless gsmSignal already marks one; the
     * first run comes after one second and each run queues a GetCondition command.
     */
    public void runTimer(IDevice dev) {
        if (!gsmSignal.containsKey(dev.getId())) {
            gsmSignal.put(dev.getId(), 0);
            TimerTask repeatedTask = new TimerTask() {
                public void run() {
                    try {
                        Queue<CommandDescriptor> commandsQueue = dev.getCommandsQueue();
                        commandsQueue.add(new CommandDescriptor(GetCondition, ""));//опрос сигнала
                    } catch (Exception ex) {
                        gsmSignal.put(dev.getId(), 0);
                        Log.log(LOG_NAME, "configurator").debug("error while receiving signal gsm from deviceID = " + dev.getId());
                    }
                    // The task stops itself and clears both entries once the last recorded status
                    // poll is more than 120 seconds old, so a client that stops polling ends the
                    // task and a later poll can start a new one.
                    if (Duration.between(lastPollGsmSignal.get(dev.getId()), Instant.now()).getSeconds() > 120) {
                        lastPollGsmSignal.remove(dev.getId());
                        gsmSignal.remove(dev.getId());
                        this.cancel();
                    }
                }
            };
            Timer timer = new Timer("Timer-" + dev.getId());
            long delay = (long) 1 * 1000;
            long period = (long) 5 * 60 * 1000;
            timer.scheduleAtFixedRate(repeatedTask, delay, period);
        }
    }

    /**
     * Builds the full status JSON for a poll: time sync value, progress of the running operation,
     * pending refresh flag, power, modem and channel data, and the device's sections, extenders,
     * relays and sensors. It also advances the per-device state, returning status to 3 when an
     * operation finishes.
     */
    private void sendResponse(IDevice device, HttpServletResponse resp, int status, String cfg, String rcfg) throws Exception {
        JsonObject result = new JsonObject();
        long id = device.getId();
        runTimerTask(device);
        Map<String, ValueDescription> configDevices = getBox().getConfigDevices(id);
        Map<String, ValueDescription> map = configDevices;
        for (Entry<String, ValueDescription> e : map.entrySet()) {
            // For each key starting with tn, the value after the first dash becomes t, with its
            // first character dropped and a leading * shown as a minus: tn1-*3 gives -3 and tn1-03
            // gives 3. With several such keys the last one iterated wins.
            if (e.getKey().toLowerCase().startsWith("tn")) {//t:Синхронизация времени
                Map<String, ValueDescription> single = new HashMap<>();
                single.put(e.getKey(), e.getValue());
                StrBuilder str = new StrBuilder();
                str.append(IniConverter.toIni(single));
                if (!str.isEmpty()) {
                    if (str.toString().split("-")[1].startsWith("*")) {//* означает -
                        result.addProperty("t", "-" + str.toString().split("-")[1].substring(1));
                    } else {
                        result.addProperty("t", str.toString().split("-")[1].substring(1));
                    }
                } else {
                    result.addProperty("t", "");
                }
                single = null;
            }
        }
        String rmsg = "";
        String msg = "";
        String rlog = "";
        String log = "";
        switch (status) {
            // Log progress is logs received times 100 divided by the expected count, in integer
            // arithmetic: 40 of 200 gives 20. A zero or missing count throws and shows 0 with
            // ready 1. When the box reports the end, 100 and ready 2 are sent and status returns
            // to 3.
            case 6: {//загрузка логов
                if (progressDevice.containsKey(id)) {
                    try {
                        Integer count = getBox().getCountLogs().get(id);
                        Integer size = getBox().getLogs(id).size();
                        long percent = (long) (((int) size) * 100 / count);
                        if (getBox().isEndStatus(id)) {
                            log = "100";
                            rlog = "2";
                            statusDevice.put(id, (long) 3);
                            progressDevice.remove(id);
                            progressEndDevice.remove(id);
                            getBox().getCountLogs().remove(id);
                            getBox().removeEndStatus(id);
                        } else {
                            log = "" + percent;
                            rlog = "1";
                        }
                    } catch (Exception e) {
                        log = "0";
                        rlog = "1";
                    }
                }
                // A completion flag from the reactor also finishes the load, even without a box
                // end status.
                if (progressEndDevice.containsKey(id)) {
                    progressDevice.remove(id);
                    progressEndDevice.remove(id);
                    log = "100";
                    rlog = "2";
                    statusDevice.put(id, (long) 3);
                }
                break;
            }
            // Same scheme for events, using the box's event count and stored events.
            case 7: {//загрузка событий
                if (progressDevice.containsKey(id)) {
                    try {
                        Integer count = (Integer) getBox().getCountEvents().get(id);
                        Integer size = (Integer) getBox().getEvents(id).size();
                        long percent = (long) (((int) size) * 100 / count);
                        if (getBox().isEndStatus(id)) {
                            msg = "100";
                            rmsg = "2";
                            statusDevice.put(id, (long) 3);
                            progressDevice.remove(id);
                            progressEndDevice.remove(id);
                            getBox().getCountEvents().remove(id);
                            getBox().removeEndStatus(id);
                        } else {
                            msg = "" + percent;
                            rmsg = "1";
                        }
                    } catch (Exception e) {
                        msg = "0";
                        rmsg = "1";
                    }
                }
                if (progressEndDevice.containsKey(id)) {
                    progressDevice.remove(id);
                    progressEndDevice.remove(id);
                    msg = "100";
                    rmsg = "2";
                    statusDevice.put(id, (long) 3);
                }
                break;
            }
            default: //случай с командами
            {
                // Commands are timed against a fixed 30 seconds: after 15 seconds the percent is
                // 15 * 100 / 30 = 50, and from 30 seconds on the operation is reported done with
                // cfg 100 and rcfg 2.
                if (progressDevice.containsKey(id) && timeDevice.containsKey(id)) {
                    long seconds = Duration.between(timeDevice.get(id), Instant.now()).getSeconds();
                    long secondDefaultExecuteCommand = 30;
                    long percent = (long) (seconds * 100) / (secondDefaultExecuteCommand);
                    if (percent == 100 || percent > 100) {
                        cfg = "100";
                        rcfg = "2";
                        statusDevice.put(id, (long) 3);
                        progressDevice.remove(id);
                        progressEndDevice.remove(id);
                    } else {
                        cfg = "" + percent;
                        rcfg = "1";
                    }
                }
                // A reactor completion flag finishes at once and also sets update true, so the
                // client reloads values.
                if (progressEndDevice.containsKey(id)) {
                    progressDevice.remove(id);
                    progressEndDevice.remove(id);
                    cfg = "100";
                    rcfg = "2";
                    statusDevice.put(id, (long) 3);
                    result.addProperty("update", true);
                }
                break;
            }
        }

        if (!result.has("update")) {
            result.addProperty("update", false);
        }
        // Values the box reports as current become a needUpdate list of key names and are removed
        // from the box, and update true tells the client to call updatestatus.
        Map<String, ValueDescription> configCurrent = getBox().getConfigCurrent(id);
        if (configCurrent != null && !configCurrent.isEmpty()) {
            JsonArray jsonArray = new JsonArray();
            configCurrent.forEach((key, value) -> {
                jsonArray.add(new JsonPrimitive(key));
            });
            needUpdate.put(id, jsonArray);
            getBox().deleteCurrentConfig(id);
            result.addProperty("update", true);
        }
        result.addProperty("status", String.valueOf(status));
        JsonObject statusReadyProperty = new JsonObject();
        statusReadyProperty.addProperty("rcfg", rcfg);
        statusReadyProperty.addProperty("rmsg", rmsg);
        statusReadyProperty.addProperty("rupd", "");
        statusReadyProperty.addProperty("rlog", rlog);
        result.add("statusready", statusReadyProperty);
        JsonObject statusProgress = new JsonObject();
        statusProgress.addProperty("cfg", cfg);//загрузка конфига
        statusProgress.addProperty("msg", msg);//загрузка событий
        statusProgress.addProperty("log", log);//загрузка логов
        statusProgress.addProperty("logmax", "");
        statusProgress.addProperty("upd", "");
        result.add("progress", statusProgress);
        result.add("com", new JsonArray());
        result.addProperty("sim", getActiveSim(device));
        result.addProperty("gsm", getGSMSignal(device, result));
        result.addProperty("server", "ON");
        // power_mode is 2 on reserved power, otherwise 1 with the battery connected and 3 without.
        result.addProperty("power_mode", (device.isReservedPower()) ? "2"
                : (device.isAKBConnected()) ? "1" : "3");
        result.addProperty("power_value", getPowerValue(device));
        result.addProperty("power_ext", getPowerExt(device));

        // tamper reads OFF while the box is open.
        result.addProperty("tamper", (device.isBoxOpened()) ? "OFF" : "ON");
        result.addProperty("modem", makeModem(device));
        result.addProperty("xcpu", makeXCPU(device));
        result.addProperty("learnkey", makeLearnkey(map));

        result.addProperty("balance", makeBalance(map));
        result.addProperty("devtype", device.getType());
        result.addProperty("ident", makeIdent(device));
        result.add("part", makeSections(device));
        result.add("ext", makeExtenders(device));
        result.add("ok", makeOK(device, map));
        result.add("lm", makeLM(device));
        result.add("temp_server", makeObjectAddress(device));
        // A failing time lookup leaves toLocal null, and formatting a null date throws, which
        // doGet answers with the fault packet.
        Date toLocal = null;
        try {
            toLocal = device.getLastPacketTime();
        } catch (Exception e) {

        }
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        result.addProperty("date", formatDate.format(toLocal));
        result.addProperty("time", formatTime.format(toLocal));
        HttpHelper.sendJson(resp, result.toString());
    }

    /**
     * Returns a percent text only while a signal timer is marked for the device; the box's
     * reported value takes priority over the initial 0 stored by runTimer, and without a timer a
     * fixed no-data text is returned.
     */
    private String getGSMSignal(IDevice device, JsonObject result) {
        long id = device.getId();
        if (gsmSignal.containsKey(id)) {
            if (getBox().getGsmSignal().containsKey(id)) {
                return getBox().getGsmSignal().get(id) + "%";
            } else {
                return gsmSignal.get(id) + "%";
            }
        } else {
            return "нет данных";
        }
    }

    /**
     * Falls back to 0% when the box holds no power value for the device.
     */
    private String getPowerValue(IDevice device) {
        long id = device.getId();
        if (getBox().getPowerValue().containsKey(id)) {
            return getBox().getPowerValue().get(id);
        } else {
            return "0%";
        }
    }

    /**
     * Falls back to an empty text when the box holds no external power value.
     */
    private String getPowerExt(IDevice device) {
        long id = device.getId();
        if (getBox().getPowerExt().containsKey(id)) {
            return getBox().getPowerExt().get(id);
        } else {
            return "";
        }
    }

    /**
     * Throttles timer starts: the first poll only records the time, and a later poll more than 60
     * seconds after the recorded time calls runTimer and records now. While the client polls
     * often, the recorded time stays about a minute old at most, under the task's 120-second
     * limit.
     */
    private void runTimerTask(IDevice device) {
        long id = device.getId();
        if (lastPollGsmSignal.containsKey(id)) {
            Instant get = lastPollGsmSignal.get(id);
            long seconds = Duration.between(get, Instant.now()).getSeconds();
            if (seconds > 60) {
                runTimer(device);//каждые 5 минут опрос
                lastPollGsmSignal.put(id, Instant.now());
            }
        } else {
            lastPollGsmSignal.put(id, Instant.now());
        }
    }

    /**
     * Answer for a faulty or failing device: status 1 forbids all commands, every field of a
     * normal status answer is present but empty, and the packet is sent with the error tag.
     */
    private void faultResponse(HttpServletResponse resp) throws IOException {
        int ordinal = 1;//все команды запрещены, нельзя отправлять команды
        JsonObject result = new JsonObject();
        JsonObject statusReadyProperty = new JsonObject();
        statusReadyProperty.addProperty("rcfg", "");
        statusReadyProperty.addProperty("rmsg", "");
        statusReadyProperty.addProperty("rlog", "");
        statusReadyProperty.addProperty("rupd", "");
        result.add("statusready", statusReadyProperty);
        JsonObject statusProgress = new JsonObject();
        statusProgress.addProperty("cfg", "");//загрузка конфига
        statusProgress.addProperty("msg", "");//загрузка событий
        statusProgress.addProperty("log", "");//загрузка логов
        statusProgress.addProperty("logmax", "");
        statusProgress.addProperty("upd", "");
        result.add("progress", statusProgress);
        result.addProperty("update", false);
        result.addProperty("devtype", "");
        result.addProperty("status", "1");
        result.addProperty("sim", "");
        result.addProperty("gsm", "");
        result.addProperty("server", "ON");
        result.addProperty("power_mode", "");
        result.addProperty("power_value", "");
        result.addProperty("power_ext", "");
        result.addProperty("tamper", "");
        result.addProperty("t", "");//Синхронизация времени
        result.addProperty("balance", "");
        result.addProperty("modem", "");
        result.addProperty("xcpu", "");
        result.addProperty("learnkey", "");
        result.addProperty("ident", "");
        result.addProperty("date", "");
        result.addProperty("time", "");
        result.add("ext", new JsonArray());
        result.add("part", new JsonArray());
        result.add("ok", new JsonArray());
        result.add("lm", new JsonArray());
        result.add("com", new JsonArray());
        HttpHelper.sendJson(resp, result.toString(), "error");
    }

    /**
     * Maps each le key to the midpoint of its range divided by ten: an ini line le3-100.300 gives
     * ((100 + 300) / 2) / 10 = 20, stored as 20.0 under le3. All arithmetic is integer, and a
     * parse failure stops the loop silently, keeping the entries already added.
     */
    private Map<String, String> getLE(IDevice dev) {
        Map<String, String> keysLE = new HashMap<>();
        Map<String, ValueDescription> tmp = new HashMap<>();
        Map<String, ValueDescription> configDevices = getBox().getConfigDevices(dev.getId());
        configDevices.entrySet().stream()
                .filter(e -> e.getKey().toLowerCase().startsWith("le"))
                .forEachOrdered((e) -> {
                    tmp.put(e.getKey(), e.getValue());
                });
        if (!tmp.isEmpty()) {
            // The selected values go through JSON and back to a map before conversion to ini text.
            String ini = IniConverter.toIni(JSONConverter.convertJSONToMap(JSONConverter.createFullJSON(tmp.values())));
            try {
                for (String le : ini.split("\n")) {
                    //среднее значение диапазона
                    keysLE.put(le.split("-")[0],
                            (((Integer.parseInt(le.split("-")[1].split("[\\.]")[0])
                            + Integer.parseInt(le.split("-")[1].split("[\\.]")[1])) / 2) / 10) + ".0");
                }
            } catch (Exception e) {
            }
        }
        return keysLE;
    }

    /**
     * Turns an event's numeric state into its prefix letter: bit 0x0001 chooses E over R, and any
     * send flag 0x0002, 0x0004 or 0x0008 makes it upper case. State 3 gives E, 1 gives e, 8 gives
     * R and 0 gives r; a non-numeric state throws.
     */
    private String isEorR(String status) {
        if ((Integer.parseInt(status) & STATUS_E_OR_R) != 0) {
            if (((Integer.parseInt(status) & STATUS_IS_SEND_GPRS) != 0)
                    || ((Integer.parseInt(status) & STATUS_IS_SEND_SMS) != 0)
                    || ((Integer.parseInt(status) & STATUS_IS_SEND_LAN) != 0)) {
                return "E";
            } else {
                return "e";
            }
        } else if (((Integer.parseInt(status) & STATUS_IS_SEND_GPRS) != 0)
                || ((Integer.parseInt(status) & STATUS_IS_SEND_SMS) != 0)
                || ((Integer.parseInt(status) & STATUS_IS_SEND_LAN) != 0)) {
            return "R";
        } else {
            return "r";
        }
    }

    private void sendError(HttpServletResponse resp, String text) throws IOException {
        HttpHelper.sendJson(resp, "\"error\",\"description\":\"" + text + "\"");
    }

    /**
     * Sends bytes as a file download. The name, defaulting to export.xml, is MIME B-encoded in
     * UTF-8 so non-ASCII names fit the header, and the length header is the byte count. A write
     * failure is logged with the client address instead of being thrown.
     */
    @SuppressWarnings("resource")
    private void uploadXML(HttpServletRequest req, HttpServletResponse resp, byte[] page, String name, String enc) throws IOException {
        name = (name != null && !name.isEmpty()) ? name : "export.xml";
        String context = req.getRemoteAddr();
        try {
            resp.addHeader("Content-Type", "application/octet-stream");
            resp.addHeader("Content-Disposition", "attachment; filename=" + MimeUtility.encodeText(name, "UTF-8", "B"));
            resp.addHeader("Content-Transfer-Encoding", "binary");
            resp.addHeader("Cache-Control", "no-cache");
            resp.addHeader("Content-Length", "" + page.length);
            resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
            resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
            resp.addHeader("Access-Control-Allow-Credentials", "true");
            resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
            if (req.getHeader("Origin") != null) {
                resp.addHeader("Access-Control-Allow-Origin", "Origin");
            }
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getOutputStream().write(page);
            resp.getOutputStream().flush();
            resp.getOutputStream().close();

        } catch (IOException ex) {
            Log.log("HTTP", context).error(ex, ex);
        }
    }

    /**
     * Watches envelopes from one device to decide when an upload or download has finished, setting
     * progressEndDevice, which sendResponse turns into 100 percent.
     */
    private class ConfiguratorReactor implements IReactor {

        /**
         * Expected key-value pairs still to be confirmed by the device; each matched reply line
         * removes its key.
         */
        Map<String, String> congifReactor = new ConcurrentHashMap<>();
        long devId = -1;
        boolean foundResponse = false;

        /**
         * An empty ini leaves no expectations; otherwise each line is split at the dash into key
         * and value, and a line without a dash throws.
         */
        public ConfiguratorReactor(String ini, long devId) {
            if (!ini.isEmpty()) {
                for (String s : ini.split("\n")) {
                    String[] split = s.split("-");
                    congifReactor.put(split[0], split[1]);
                }
            }
            this.devId = devId;
        }

        /**
         * Adds expected pairs from ini lines; a line without a dash is skipped, and a key already
         * present gets the new value.
         */
        private void setCommand(String ini) {
            if (!ini.isEmpty()) {
                for (String s : ini.split("\n")) {
                    try {
                        String[] split = s.split("-");
                        congifReactor.put(split[0], split[1]);
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public Object handle(Object param) {
            try {
                final IEnvelope envelope = (IEnvelope) param;
                Object device = envelope.getDevice();
                // The envelope's device is compared through its string form parsed as a number, so
                // only this reactor's device is handled; a non-numeric form is logged.
                if (devId == Long.parseLong((device + ""))) {
                    if (!congifReactor.isEmpty()) {
                        // Reply lines are split at dashes, and a pending key is confirmed when the
                        // lower-cased key matches and the lower-cased, trimmed value equals the
                        // stored one; stored keys and values must therefore be lower case to
                        // match.
                        for (String s : ((String) envelope.getSourceMessage()).split("\n")) {
                            final String[] split = s.split("-");
                            if (congifReactor.containsKey(split[0].toLowerCase()) && (congifReactor.get(split[0].toLowerCase()).equals(split[1].toLowerCase().trim()))) {
                                congifReactor.remove(split[0].toLowerCase());
                            }
                        }
                        // An upload, status 5, ends once no expected pairs remain.
                        if (statusDevice.get(devId) == 5 && congifReactor.isEmpty()) {
                            progressDevice.put(devId, false);
                            progressEndDevice.put(devId, true);
                        }
                    } else if (statusDevice.get(devId) == 4 && ((String) envelope.getSourceMessage()).contains("EC-")) {
                        progressDevice.put(devId, false);
                        progressEndDevice.put(devId, true);
                    }
                }
            } catch (NumberFormatException ex) {
                Log.log(LOG_NAME, "configurator").error(ex);
            } catch (Exception e) {
                Log.log(LOG_NAME, "configurator").error(e, e);
            }
            // The result is true on every path, including after a logged error.
            return true;
        }
    }

    /**
     * A missing key gives an empty text; needs properties loaded by some device's first status
     * poll.
     */
    private String getProperties(String key) {
        return ((properties.get(key) == null) ? "" : properties.get(key) + "").toString();
    }

    /**
     * Reads conf/kros.properties.events under the module working directory through a UTF-8 reader,
     * so non-Latin texts load intact; on failure an empty set is returned and the error is logged.
     */
    private Properties loadProperties() {
        Properties p = new Properties();
        try {
            final String cd = KrosGate.getModuleWorkingDir() + File.separatorChar + "conf" + File.separatorChar + "kros.properties.events";
            BufferedReader newBufferedReader = Files.newBufferedReader(Paths.get(cd), StandardCharsets.UTF_8);
            p.load(newBufferedReader);
        } catch (Exception e) {
            Log.log(LOG_NAME, "configurator").error(e, e);
        }
        return p;
    }

    /**
     * Clears every per-operation entry for the device here and its events, logs and their counts
     * in the box. The reactor, signal timer and box config stay, so the next status poll
     * re-initialises without adding a second hook.
     */
    private void resetCondition(IDevice dev) {
        long id = dev.getId();
        statusDevice.remove(id);
        queueCommand.remove(id);
        timeDevice.remove(id);
        config.remove(id);
        keys.remove(id);
        needUpdate.remove(id);
        progressDevice.remove(id);
        progressEndDevice.remove(id);
        getBox().getEvents(id).clear();
        getBox().getLogs(id).clear();
        getBox().setCountEvents(id, 0);
        getBox().setCountLogs(id, 0);
    }

    /**
     * Sends the ok packet with the ok tag; the return value is always true.
     */
    private static boolean sendOK(HttpServletResponse resp) throws IOException {
        HttpHelper.sendJson(resp, makeOkResponse(), "ok");
        return true;
    }

    /**
     * Each packet is built for the server's default time zone.
     */
    private static String makeOkResponse() {
        return JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok");
    }

    /**
     * The reason goes to sendJson beside a generic error packet, so the packet body is the same
     * for every reason.
     */
    private static boolean sendErrorMessage(HttpServletResponse resp, String reason) throws IOException {
        HttpHelper.sendJson(resp, makeError(), reason);
        return true;
    }

    private static String makeError() {
        return JsonHelper.createJsonPacket(TimeZone.getDefault(), "error");
    }

    private static boolean sendContinue(final HttpServletResponse resp)
            throws IOException {
        HttpHelper.sendJson(resp, makeContinue(), "continue");
        return true;
    }

    private static String makeContinue() {
        return JsonHelper.createJsonPacket(TimeZone.getDefault(), "continue");
    }

    /**
     * Returns the SIM number of the first phone whose active flag is set; no active phone, or any
     * failure such as a phone that is not a DevicePhone, gives an empty text.
     */
    private String getActiveSim(IDevice device) {
        try {

            for (IPhone phone: device.getPhones()) {
                if (((DevicePhone) phone).isActive()) {
                    return String.valueOf(phone.getSimNumber());

                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Every stored config, event, log and reading used here comes from this one shared box.
     */
    private BoxForConfiguratorSingleton getBox() {
        return BoxForConfiguratorSingleton.getInstance();
    }

    /**
     * Firmware text is read as a modem part and a CPU part separated by a comma: M1,C2 gives modem
     * M1 and xcpu C2, and text without a comma is all modem.
     */
    private String makeModem(IDevice device) {
        if (!device.getFirmwareVersion().isEmpty()) {
            if (device.getFirmwareVersion().contains(",")) {
                return device.getFirmwareVersion().split(",")[0];
            } else {
                return device.getFirmwareVersion();
            }
        } else {
            return "";
        }

    }

    /**
     * Returns the part after the first comma, or an empty text when the firmware text has no
     * comma.
     */
    private String makeXCPU(IDevice device) {
        if (!device.getFirmwareVersion().isEmpty()) {
            if (device.getFirmwareVersion().contains(",")) {
                return device.getFirmwareVersion().split(",")[1];
            } else {
                return "";
            }
        } else {
            return "";
        }

    }

    /**
     * Uses the first sub-value of the first ul key that has any: 1 gives 0, anything else 1, and
     * with none the answer is 0. Map iteration order decides which ul key comes first.
     */
    private String makeLearnkey(Map<String, ValueDescription> map) {
        for (Entry<String, ValueDescription> e : map.entrySet()) {
            if (e.getKey().toLowerCase().startsWith("ul")) {
                for (SubValue sub : e.getValue().getSubValues().values()) {

                    return (sub.getValue().equals("1")) ? "0" : "1";
                }
            }
        }
        return "0";
    }

    /**
     * Returns the first sub-value of the first mm key that has any, or 0 when there is none.
     */
    private String makeBalance(Map<String, ValueDescription> map) {
        for (Entry<String, ValueDescription> e : map.entrySet()) {
            if (e.getKey().toLowerCase().startsWith("mm")) {
                for (SubValue sub : e.getValue().getSubValues().values()) {
                    return sub.getValue();
                }
            }
        }
        return "0";
    }

    /**
     * Sections sorted by index, with S 1 for guarded and 0 otherwise; a failure is logged and the
     * entries built so far are returned.
     */
    private JsonArray makeSections(IDevice device) {
        JsonArray result = new JsonArray();
        try {
            device.getSections().stream()
                    .sorted(new Comparator<ISection>() {
                        @Override
                        public int compare(ISection o1, ISection o2) {
                            return Integer.compare(o1.getIndex(), o2.getIndex());
                        }
                    })
                    .forEach((section) -> {
                        JsonObject object = new JsonObject();
                        object.addProperty("N", section.getIndex());
                        object.addProperty("S", (section.getGuardStatus() == GuardStatus.Guard) ? "1" : "0");
                        result.add(object);
                    });
        } catch (Exception e) {
            Log.log(LOG_NAME, "configurator").error(e, e);
        }
        return result;
    }

    /**
     * Every extender except URadio ones is listed with S 1 on link fault, 2 otherwise, and T OFF
     * while its box is open.
     */
    private JsonArray makeExtenders(IDevice device) {
        JsonArray result = new JsonArray();
        try {
            device.getExtenders().forEach((extender) -> {
                if (extender.getType() != ExtenderType.URadio) {
                    JsonObject object = new JsonObject();
                    object.addProperty("N", extender.getIndex());
                    object.addProperty("S", (extender.isLinkFault()) ? "1" : "2");
                    //ОТКРЫТ : ЗАКРЫТ
                    object.addProperty("T", (extender.isBoxOpened()) ? "OFF" : "ON");
                    result.add(object);
                }
            });
        } catch (Exception e) {
            Log.log(LOG_NAME, "configurator").error(e, e);
        }
        return result;
    }

    /**
     * Each or key yields one relay entry, numbered by the part before the dash minus its first two
     * characters, so or12 becomes 12; S is 1 when the box's status text for that number contains
     * Включение. The TreeMap sorts numbers as text, so 10 precedes 2, and several sub-values of
     * one key collapse to one entry.
     */
    private JsonArray makeOK(IDevice device, Map<String, ValueDescription> map) {
        JsonArray result = new JsonArray();
        Map<String, String> okDevicesStatus = getBox().getOKDevices(device.getId());
        Map<String, JsonObject> sortmap = new TreeMap<>();
        for (Entry<String, ValueDescription> e : map.entrySet()) {
            if (e.getKey().toLowerCase().startsWith("or")) {
                e.getValue().getSubValues().forEach((subKey, sub) -> {
                    JsonObject object = new JsonObject();
                    String key = e.getKey().split("\\-")[0].substring(2);
                    object.addProperty("N", key);
                    //1 - ВКЛ, иначе 0
                    object.addProperty("S",
                            (okDevicesStatus != null && okDevicesStatus.containsKey(key))
                            ? (okDevicesStatus.get(key).contains("Включение"))
                            ? "1" : "0" : "0");

                    sortmap.put(key, object);
                });
            }
        }
        sortmap.forEach((key, value) -> {
            result.add(value);
        });
        return result;
    }

    /**
     * Sensors sorted by index: S is empty when unused, 0 for normal or unlocked, 1 for alert and 3
     * otherwise; R is the le midpoint for the sensor's index, or empty.
     */
    private JsonArray makeLM(IDevice device) {
        JsonArray result = new JsonArray();
        Map<String, String> le = getLE(device);
        try {
            device.getSensors().stream().sorted(new Comparator<ISensor>() {
                @Override
                public int compare(ISensor o1, ISensor o2) {
                    return Integer.compare(o1.getIndex(), o2.getIndex());
                }
            })
                    .forEach((sensor) -> {
                        JsonObject object = new JsonObject();
                        object.addProperty("N", sensor.getIndex());
                        if (sensor.getStatus() == SensorStatus.UNUSED) {
                            object.addProperty("S", "");
                        } else {
                            object.addProperty("S", (sensor.getStatus() == SensorStatus.NORMA || sensor.getStatus() == SensorStatus.UNLOCK)
                                    ? "0" : (sensor.getStatus() == SensorStatus.ALERT)
                                    ? "1" : "3");
                        }
                        // A char plus a String is string concatenation, so index 3 looks up le3.
                        object.addProperty("R", le.containsKey('l' + "e" + sensor.getIndex())
                                ? le.get('l' + "e" + sensor.getIndex()) : "");
                        result.add(object);
                    });
        } catch (Exception ex) {
            Log.log(LOG_NAME, "configurator").error(ex, ex);
        }
        return result;
    }

    /**
     * The PK4 channel's id6 parameter shown as lower-case hex, 255 becoming ff; a missing channel
     * or parameter gives an empty text.
     */
    private String makeIdent(IDevice device) {
        try {
            long id6 = (long) device.getChannel(ChannelType.PK4).getParameter("id6");
            return Long.toHexString(id6);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * ip is the configured server address; port is the PK4 channel's port parameter as text, or
     * empty when the device has no such channel. Other exceptions propagate to sendResponse's
     * caller.
     */
    private JsonObject makeObjectAddress(IDevice device) throws Exception {
        JsonObject result = new JsonObject();
        result.addProperty("ip", address);
        try {
            Channel chan = (Channel) device.getChannel(ChannelType.PK4);
            result.addProperty("port", chan.getParameter("port") + "");
        } catch (ChannelNotFoundException ex) {
            result.addProperty("port", "");
        }

        return result;
    }

}
