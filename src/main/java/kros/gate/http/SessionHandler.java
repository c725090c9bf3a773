/*
 * Handles one WebSocket connection from the gate page. onConnect records the session, its
 * SessionData and the logged-in user in NetFactoryGate, and onClose removes both records. onText
 * parses each JSON request, checks the user's right to the action and dispatches it. Replies go to
 * this session only, except a device deletion, which is sent to all gate pages. Edits to event
 * codes and network settings stop the broadcasts, rewrite settings through putSetting, save them
 * and restart the broadcasts. Any exception in a request is logged and answered with a generic
 * error.
 */
package kros.gate.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import kros.common.enums.ChannelType;
import kros.common.enums.WebConnectType;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IKrosGateUser;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.core.root.Root;
import kros.envelope.enums.Event;
import kros.gate.factory.Broadcasts;
import kros.gate.primitives.User;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * Обработчик веб-сокета страницы шлюза.
 * Сообщения клиента: {"action": запрос, "result": {параметры}}; запрос - ключ прав доступа
 * (WebSocketToolbox.checkPermissions): devices, sections, events, updateDevice, deleteDevices,
 * users, codes, network, version.
 */
@WebSocket
public class SessionHandler {

    /**
     * Prefix of the broadcast settings keys. An event entry ends up as BR_PREFIX +
     * "context.event.10110" with a value such as "false,E110,Пожар": blocked flag, Contact-ID and
     * message joined by commas.
     */
    private static final String BR_PREFIX = "broadcast:broadcast.TestBroadcast.";

    /**
     * Set in onConnect and used by every send; it stays null if onConnect fails before assigning
     * it.
     */
    private Session session;

    /**
     * Подключение клиента: создаёт описание сессии и привязывает пользователя, вошедшего на сервер.
     * @param sess - сессия веб-сокета.
     */
    @OnWebSocketConnect
    public void onConnect(Session sess) {
        try {
            Log.log("WEBSocket", "WEBSocket").info("Connect: " + sess.getRemoteAddress().getAddress());
            session = sess;
            // 10800000 ms is three hours without traffic before Jetty closes the connection.
            sess.setIdleTimeout(10800000);
            SessionData sd = new SessionData();
            // The principal comes from the BASIC login that HttpJetty requires on every path; the
            // user found by that login decides this session's rights.
            IKrosGateUser user = WebSocketToolbox.findUserByLogin(sess.getUpgradeRequest().getUserPrincipal().getName());
            sd.setUser(user);
            //описание сессии должно быть до появления сокета в списке (его читают Watchdog и /query/learnmode)
            NetFactoryGate.getInstance().getSessionData().put(sess, sd);
            NetFactoryGate.getInstance().getWebSockets().add(sess);
            WebSocketToolbox.setLastUserActivity(user);
        } catch (Exception ex) {
            Log.log("WEBSocket", "WEBSocket connection exception").error(ex, ex);
        }
    }

    /**
     * Отключение клиента.
     * @param sess - сессия веб-сокета.
     * @param statusCode - код закрытия.
     * @param reason - причина закрытия.
     */
    @OnWebSocketClose
    public void onClose(Session sess, int statusCode, String reason) {
        NetFactoryGate.getInstance().getWebSockets().remove(sess);
        NetFactoryGate.getInstance().getSessionData().remove(sess);
        Log.log("WEBSocket", "WEBSocket").info("Disconnect: " + sess.getRemoteAddress().getAddress());
    }

    /**
     * Обработка запроса клиента.
     * @param message - запрос в формате JSON.
     */
    @OnWebSocketMessage
    public void onText(String message) {
        try {
            JsonObject jobject = new JsonParser().parse(message).getAsJsonObject();
            String action = jobject.get("action").getAsString();
            // result is optional. When it is absent, an action that reads a field from it, such as
            // deviceID, hits a null and ends in the generic error reply below.
            JsonObject result = jobject.has("result") ? jobject.get("result").getAsJsonObject() : new JsonObject();
            // Null when onConnect failed, which also ends in the generic error reply.
            SessionData sd = NetFactoryGate.getInstance().getSessionData().get(session);

            // Rights are checked on the raw action name before dispatch, so each branch below runs
            // only for an action the user is allowed.
            if (!WebSocketToolbox.checkPermissions(sd.getUser(), action)) {
                send(WebSocketToolbox.sendError("Недостаточно прав"));
                return;
            }
            switch (action) {
                case "devices":
                    send(WebSocketToolbox.sendDevices(WebConnectType.Gate));
                    break;
                case "sections":
                    // The device must exist before its ID is stored in the session, so the stored
                    // ID refers to a known device at that moment.
                    if (DBCore.getDevices().containsKey(result.get("deviceID").getAsLong())) {
                        sd.setDeviceID(result.get("deviceID").getAsLong());
                        send(WebSocketToolbox.sendSections(sd.getDeviceID()));
                    } else {
                        send(WebSocketToolbox.sendError("Прибор не найден"));
                    }
                    break;
                case "events":
                    openEvents(sd, result.get("deviceID").getAsLong());
                    break;
                case "updateDevice":
                    updateDevice(result);
                    break;
                case "deleteDevices":
                    deleteDevice(result.get("deviceID").getAsLong());
                    break;
                case "users":
                    if (result.has("user")) {
                        editUser(result.get("user").getAsJsonObject());
                    } else {
                        send(WebSocketToolbox.sendUsers());
                    }
                    break;
                case "codes":
                    if (result.has("codes")) {
                        editCodes(result);
                    } else {
                        // Marks the session as viewing the code table, then sends the current
                        // table.
                        sd.setEnableCodes(true);
                        send(WebSocketToolbox.sendBroadcastEvents());
                    }
                    break;
                case "network":
                    if (result.has("IP")) {
                        editNetwork(result);
                    } else {
                        // Without an IP the request is a read: it returns the current settings
                        // with the UDP receiver ports, defaulting to "10000".
                        send(WebSocketToolbox.sendGateData("get", Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000")));
                    }
                    break;
                case "version":
                    if (result.has("upgrade")) {
                        upgrade(sd);
                    } else {
                        send(WebSocketToolbox.makeVersion());
                    }
                    break;
                default:
                    send(WebSocketToolbox.sendError("Неизвестный запрос"));
            }
        } catch (Exception ex) {
            // Sending the error can itself fail, for example on a closed socket, so that failure
            // is logged rather than thrown out of the handler.
            try {
                Log.log("WEBSocket", "WEBSocket error").error(ex, ex);
                send(WebSocketToolbox.sendError("Внутренняя ошибка"));
            } catch (IOException ex1) {
                Log.log("WEBSocket", "WEBSocket error").error(ex1, ex1);
            }
        }
    }

    private void send(String str) throws IOException {
        session.getRemote().sendString(str);
    }

    /**
     * Журнал событий прибора: подписка сессии на его новые события и выдача последних.
     */
    private void openEvents(SessionData sd, long deviceID) throws Exception {
        IDevice dev = DBCore.getDevices().get(deviceID);
        if (dev == null) {
            send(WebSocketToolbox.sendError("Прибор не найден"));
            return;
        }
        // The session fields are set before sendEnvelopes, which reads them from sd to choose the
        // envelopes.
        sd.setDeviceID(deviceID);
        sd.setEnvIdent(dev.getNumber());
        sd.setEnableEvents(true);
        send(WebSocketToolbox.sendEnvelopes(sd));
    }

    /**
     * Изменение номера объекта (number) и описания (description) прибора.
     */
    private void updateDevice(JsonObject result) throws Exception {
        IDevice dev = DBCore.getDevices().get(result.get("deviceID").getAsLong());
        if (dev == null) {
            send(WebSocketToolbox.sendError("Прибор не найден"));
            return;
        }
        if (result.has("number")) {
            String oid;
            try {
                // An invalid number stops the whole update before anything changes, so a
                // description sent with it is not applied either.
                oid = WebSocketToolbox.checkOid(result.get("number").getAsString());
            } catch (IOException | NumberFormatException ex) {
                send(WebSocketToolbox.sendError("Неверный номер объекта"));
                return;
            }
            dev.getChannel(ChannelType.CID).setParameter("oid", Long.parseLong(oid));
        }
        if (result.has("description")) {
            dev.setDescription(result.get("description").getAsString());
        }
        // Runs even when neither field was present, still marking the device as changed and
        // signalling it.
        dev.setActualized(true).signalUpdate();
        send(WebSocketToolbox.sendDevice(dev, WebConnectType.Gate));
    }

    /**
     * Удаление прибора; все страницы шлюза получают сообщение об удалении.
     */
    private void deleteDevice(long deviceID) throws Exception {
        IDevice dev = DBCore.getDevices().get(deviceID);
        if (dev == null) {
            send(WebSocketToolbox.sendError("Прибор не найден"));
            return;
        }
        WebSocketToolbox.deleteDevice(dev);
        // Sent through sendSmthgToGate rather than send, so every open gate page learns of the
        // removal; the given text is logged if sending fails.
        WebSocketToolbox.sendSmthgToGate(WebSocketToolbox.removeDevice(deviceID), "WEBSocket device delete sending exception...");
    }

    /**
     * Добавление (userID отсутствует) или изменение пользователя: login, name, password,
     * права editDevice/editNetwork/editUser/updateServer, delete.
     */
    private void editUser(JsonObject data) throws IOException {
        IKrosGateUser user;
        // A missing or negative userID means a new user, e.g. userID -1 creates one; 0 and above
        // must name an existing user.
        if (data.has("userID") && data.get("userID").getAsLong() >= 0) {
            user = DBCore.getUsers().get(data.get("userID").getAsLong());
            if (user == null) {
                send(WebSocketToolbox.sendError("Пользователь не найден"));
                return;
            }
        } else {
            user = new User();
            // A new user needs both a login and a non-empty password. An existing user keeps the
            // old password when the field is empty, because of the check further down.
            if (!data.has("login") || !data.has("password") || data.get("password").getAsString().isEmpty()) {
                send(WebSocketToolbox.sendError("Не заданы логин и пароль"));
                return;
            }
        }
        if (data.has("login")) {
            String login = data.get("login").getAsString().trim();
            IKrosGateUser other = WebSocketToolbox.findUserByLogin(login);
            // A login held by another user blocks the change only while that user is not deleted,
            // so a deleted user's login can be reused; the user's own login is never a conflict.
            if (login.isEmpty() || (other != null && other != user && !other.isDeleted())) {
                send(WebSocketToolbox.sendError("Логин пуст или уже занят"));
                return;
            }
            user.setLogin(login);
        }
        if (data.has("name")) {
            user.setName(data.get("name").getAsString());
        }
        if (data.has("password") && !data.get("password").getAsString().isEmpty()) {
            // Only the hash from DBCore.MD5 is passed to the user object.
            user.setMd5Password(DBCore.MD5(data.get("password").getAsString()));
        }
        // Permissions are replaced on every call from the flags in data, not only when flags are
        // present.
        user.setPermissions(WebSocketToolbox.getPermissionsList(data));
        if (data.has("delete")) {
            user.setDeleted(data.get("delete").getAsBoolean());
        }
        user.update();
        send(WebSocketToolbox.sendUser(user));
    }

    /**
     * Изменение таблицы перекодировки: codes[{code, contactID, message, blocked}], tableName.
     */
    private void editCodes(JsonObject result) throws IOException {
        boolean ok = true;
        // Broadcasts are stopped while settings change and restarted in finally, so they come back
        // even if an entry throws.
        Broadcasts.getInstance().stop();
        try {
            if (result.has("tableName")) {
                putSetting("kros:server.table.name", result.get("tableName").getAsString());
            }
            for (JsonElement el : result.get("codes").getAsJsonArray()) {
                JsonObject code = el.getAsJsonObject();
                Event event = Event.getValue(code.get("code").getAsInt());
                // An unknown code or an empty contactID skips that entry and turns the reply into
                // the partial-failure status; the remaining entries are still applied.
                if (event == null || code.get("contactID").getAsString().isEmpty()) {
                    ok = false;
                    continue;
                }
                boolean blocked = code.has("blocked") && code.get("blocked").getAsBoolean();
                putSetting(BR_PREFIX + "context.event." + event.getCode(),
                        blocked + "," + code.get("contactID").getAsString() + "," + code.get("message").getAsString());
                // Only the blocked flag is changed on the Event constant at once; the Contact-ID
                // and message are written to settings only.
                event.setBlocked(blocked);
            }
            Settings.getInstance().saveSettingsSignal();
        } finally {
            Broadcasts.getInstance().start();
        }
        send(WebSocketToolbox.sendBroadcastUpdateStatus(ok ? "OK" : "Часть кодов не изменена"));
    }

    /**
     * Изменение сетевых настроек трансляции: IP, port, testPeriod, decimal, surgardV4,
     * channelFaultTime, deviceFaultTime, deviceFaultPeriod (секунды).
     */
    private void editNetwork(JsonObject result) throws IOException {
        String ip = result.get("IP").getAsString().trim();
        // The IP is checked before the broadcasts are stopped, so a bad address leaves them
        // running.
        if (!WebSocketToolbox.checkIP(ip)) {
            send(WebSocketToolbox.sendError("Неверный IP-адрес"));
            return;
        }
        Broadcasts.getInstance().stop();
        try {
            putSetting(BR_PREFIX + "context.connect.address", ip);
            if (result.has("port")) {
                putSetting(BR_PREFIX + "context.connect.port", String.valueOf(result.get("port").getAsLong()));
            }
            if (result.has("testPeriod")) {
                putSetting(BR_PREFIX + "context.options.period", result.get("testPeriod").getAsLong());
            }
            if (result.has("decimal")) {
                putSetting(BR_PREFIX + "context.options.decimal", result.get("decimal").getAsBoolean());
            }
            if (result.has("surgardV4")) {
                putSetting(BR_PREFIX + "active.transmitter", result.get("surgardV4").getAsBoolean() ? "TcpSurgardV4" : "TcpSurgard");
            }
            if (result.has("channelFaultTime")) {
                // Fault times arrive in seconds and are stored in milliseconds: 60 becomes 60000.
                putSetting("kros:server.channel.fault.time", result.get("channelFaultTime").getAsLong() * 1000);
            }
            if (result.has("deviceFaultTime")) {
                putSetting("kros:server.device.fault.time", result.get("deviceFaultTime").getAsLong() * 1000);
            }
            if (result.has("deviceFaultPeriod")) {
                putSetting("kros:server.device.fault.period", result.get("deviceFaultPeriod").getAsLong() * 1000);
            }
            Settings.getInstance().saveSettingsSignal();
        } finally {
            Broadcasts.getInstance().start();
        }
        send(WebSocketToolbox.sendGateData("update", Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000")));
    }

    /**
     * Записывает значение настройки. clear() отмечает файл настроек для сохранения, но удаляет
     * все ключи с этим префиксом: более длинные ключи возвращаются на место.
     */
    private void putSetting(String key, Object value) {
        // getSection returns the key and all longer keys under it. The entry under the empty
        // suffix is the key's own old value; it is dropped so that only the longer keys are put
        // back after clear, and put then writes the new value.
        Map<String, Object> longer = Settings.getInstance().getSection(key);
        longer.remove("");
        Settings.getInstance().clear(key);
        Settings.getInstance().putSection(key, longer);
        Settings.getInstance().put(key, String.valueOf(value));
    }

    /**
     * Запуск обновления сервера; ход обновления рассылает Watchdog, пока у сессии включено обновление.
     */
    private void upgrade(SessionData sd) throws IOException {
        // An unregistered server gets an error, and the session's update flag stays off.
        if (!Root.getInstance().isRegistered()) {
            send(WebSocketToolbox.sendError("Сервер не зарегистрирован, обновление недоступно"));
            return;
        }
        // The flag is set before the thread starts, so Watchdog can already send progress to this
        // session.
        sd.setEnableUpdate(true);
        // Runs on its own thread so the handler returns at once. Failures are only logged, and the
        // reply below is sent without waiting for the upgrade to finish.
        Thread t = new Thread(() -> {
            try {
                Root.getInstance().upgradeServerVersion("gate", null);
            } catch (Exception ex) {
                Log.log("WEBSocket", "WEBSocket upgrade exception").error(ex, ex);
            }
        });
        t.setName("Upgrade");
        t.start();
        send(WebSocketToolbox.sendInfo("Обновление сервера запущено"));
    }
}
