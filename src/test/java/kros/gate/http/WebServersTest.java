package kros.gate.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import config_parser.parser.Parser;
import kros.common.enums.ChannelType;
import kros.common.interfaces.IDevice;
import kros.common.primitives.Parameter;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Log;
import kros.core.root.Root;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.envelope.enums.Event;
import kros.envelope.primitives.Envelope;
import kros.gate.factory.DB;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.factory.LoadFactory;
import kros.gate.primitives.EnvelopeRecord;
import kros.gate.primitives.User;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Основной веб-сервер (вход, /query, веб-сокет шлюза, конфигуратор, страница шлюза)
 * и сервер АРМ (страница и /armsocket), запущенные так же, как их запускает KrosGate.main,
 * в своей рабочей папке против заглушки сервера лицензирования (бесплатный тариф).
 */
public class WebServersTest {

    private static Process licence;
    private static int http;
    private static int arm;
    private static IDevice device;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final WebSocketClient WS = new WebSocketClient();

    private static int freePort() throws Exception {
        // The TCP port is also bound for UDP, so the returned port was free for both. The sockets
        // close before returning. The arm port serves both the ARM web server and the UDP
        // receiver.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Path dir = Files.createTempDirectory("krosgate-web");
        Files.createDirectories(dir.resolve("conf"));
        int root = freePort();
        http = freePort();
        arm = freePort();
        try (Writer w = Files.newBufferedWriter(dir.resolve("conf/kros.properties"), StandardCharsets.UTF_8)) {
            // In a properties file a colon in a value may be escaped with a backslash, as done
            // here.
            w.write("server.root.url=http\\://127.0.0.1\\:" + root + "\n");
            w.write("server.root.url.https=http\\://127.0.0.1\\:" + root + "\n");
            w.write("server.http.port=" + http + "\nserver.https.port=" + freePort() + "\n");
            w.write("receiver.UdpPK4Jupiter.ports=" + arm + "\n");
        }
        licence = new ProcessBuilder("java", "stubs/LicenceServerStandIn.java", String.valueOf(root))
                .redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(licence.getInputStream(), StandardCharsets.UTF_8)).readLine();

        // как KrosGate.main
        System.setProperty("user.dir", dir.toString());
        // The steps run in the same order as in main: settings, log path, database driver and
        // schema check, DBCore, LoadFactory, Root, then envelope handling.
        Settings.getInstance().init(dir + File.separator + "conf", "kros.properties");
        Log.setLoggerPath(dir + File.separator + "logs");
        Class.forName("org.hsqldb.jdbc.JDBCDriver");
        DB.connect("check");
        DB.check("/conf/db-schema.xml");
        DBCore.init(dir + File.separator + "conf/kros-gate.db");
        LoadFactory.getInstance();
        Root.getInstance().init();
        Envelopes.getInstance().start();

        // 9500 and 9600 are used only if the ports are missing from the properties.
        HttpJetty.getInstance().init(Settings.getInstance().get("server.http.port", 9500), Settings.getInstance().get("server.https.port", 9600));
        HttpJetty.getInstance().start();
        HttpJettyWebArm.getInstance().init(arm);
        HttpJettyWebArm.getInstance().start();
        WS.start();

        // прибор, уже приславший конфигурацию (как это делает драйвер PK4)
        device = Devices.getInstance().create(ChannelType.PK4, new Parameter("id6", 0x123456L),
                new Parameter("sn6", 0x123456L), new Parameter("keyCipher", new byte[32]), new Parameter("port", arm));
        BoxForConfiguratorSingleton.getInstance().setConfigDevices(device.getId(), Parser.parseConfig("ct1-30\ncb1-5\n"));
        device.addSection().setIndex(1).signalUpdate();

        // пользователь без прав и пользователь АРМ с токеном
        User oper = new User();
        // Passwords and tokens are stored as MD5 digests. The oper user gets no permissions, and
        // the arm user has only a token.
        oper.setLogin("oper").setMd5Password(DBCore.MD5("pass"));
        oper.update();
        User armUser = new User();
        armUser.setLogin("arm").setToken(DBCore.MD5("secret-token"));
        armUser.update();
    }

    @AfterClass
    public static void stop() throws Exception {
        WS.stop();
        HttpJetty.getInstance().stop();
        HttpJettyWebArm.getInstance().stop();
        Settings.getInstance().stop();
        licence.destroyForcibly();
    }

    /**
     * The header value is "Basic " followed by login and password joined by a colon, UTF-8 encoded
     * and then Base64 encoded.
     */
    private static String basic(String login, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> get(int port, String path, String auth) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (auth != null) {
            b.header("Authorization", auth);
        }
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    @WebSocket
    public static class Client {
        /**
         * Messages arrive on the web socket client's threads, and the blocking queue hands them
         * over to the test thread.
         */
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        Session session;

        @OnWebSocketConnect
        public void onConnect(Session s) {
            session = s;
        }

        @OnWebSocketMessage
        public void onMessage(String m) {
            // рассылки сервера (очередь, состояние передатчика) - не ответы
            if (!m.contains("\"queuing\"") && !m.contains("\"transmitterStatus\"")) {
                replies.add(m);
            }
        }

        JsonObject ask(String action, String result) throws Exception {
            // The result is put into the JSON as is, so it must already be valid JSON. The reply
            // is awaited for up to 10 seconds.
            session.getRemote().sendString("{\"action\":\"" + action + "\",\"result\":" + result + "}");
            String reply = replies.poll(10, TimeUnit.SECONDS);
            assertTrue("нет ответа на " + action, reply != null);
            return json(reply);
        }
    }

    private static Client connect(String uri, String auth) throws Exception {
        ClientUpgradeRequest req = new ClientUpgradeRequest();
        if (auth != null) {
            req.setHeader("Authorization", auth);
        }
        Client c = new Client();
        WS.connect(c, URI.create(uri), req).get(10, TimeUnit.SECONDS);
        return c;
    }

    @Test
    public void loginAndQueryVersion() throws Exception {
        HttpResponse<String> r = get(http, "/query/version", basic("admin", "admin"));
        assertEquals(200, r.statusCode());
        // The version must start with 2.6.1. A wrong password or no header at all gives 401.
        assertTrue(r.body(), json(r.body()).get("result").getAsString().startsWith("2.6.1"));
        assertEquals(401, get(http, "/query/version", basic("admin", "wrong")).statusCode());
        assertEquals(401, get(http, "/query/version", null).statusCode());
        // вход нового пользователя действует сразу после его сохранения
        assertEquals(200, get(http, "/query/version", basic("oper", "pass")).statusCode());
        // ключ прибора целиком (32 байта, 64 шестнадцатеричные цифры) ставится временным ключом
        String key = "0123456789ABCDEF".repeat(4);
        r = get(http, "/query/device?id=" + device.getId() + "&key=" + key, basic("admin", "admin"));
        assertEquals(r.body(), "OK", json(r.body()).get("result").getAsString());
        assertEquals(key, new ByteBuffer((byte[]) device.getChannel(ChannelType.PK4).getParameter("keyTemporary")).toHex());
    }

    @Test
    public void gateWebSocketAnswersByPermissions() throws Exception {
        // oper has no permissions: the device list is still answered, but the user list gets an
        // error.
        Client oper = connect("ws://127.0.0.1:" + http + "/websocket", basic("oper", "pass"));
        JsonObject devices = oper.ask("devices", "{}");
        assertEquals("add", devices.get("action").getAsString());
        assertEquals(device.getId(), devices.getAsJsonObject("result").getAsJsonArray("devices").get(0)
                .getAsJsonObject().get("deviceID").getAsLong());
        JsonObject refused = oper.ask("users", "{}");
        assertEquals("error", refused.get("action").getAsString());
        assertEquals("Недостаточно прав", refused.getAsJsonObject("result").get("description").getAsString());
        // сессия и пользователь зарегистрированы для Watchdog и /query/learnmode
        assertEquals("oper", NetFactoryGate.getInstance().getSessionData().values().iterator().next().getUser().getLogin());

        Client admin = connect("ws://127.0.0.1:" + http + "/websocket", basic("admin", "admin"));
        assertTrue(admin.ask("users", "{}").toString().contains("\"login\":\"oper\""));
        // правка проверяется существующими проверками: неверный IP отклоняется, верный записывается в настройки
        assertEquals("error", admin.ask("network", "{\"IP\":\"300.1.1.1\"}").get("action").getAsString());
        JsonObject net = admin.ask("network", "{\"IP\":\"127.0.0.2\",\"port\":30001,\"deviceFaultTime\":600}");
        assertEquals("127.0.0.2", net.getAsJsonObject("result").get("IP").getAsString());
        assertEquals(30001, net.getAsJsonObject("result").get("port").getAsLong());
        // deviceFaultTime is sent as 600 and stored as 600000, a factor of 1000.
        assertEquals(600000L, Settings.getInstance().get("kros:server.device.fault.time", 0L));
        // номер объекта больше ffff отклоняется
        assertEquals("error", admin.ask("updateDevice", "{\"deviceID\":" + device.getId() + ",\"number\":\"10000\"}").get("action").getAsString());
        assertTrue(admin.ask("sections", "{\"deviceID\":" + device.getId() + "}").getAsJsonObject("result")
                .getAsJsonObject("sections").has("1"));
        // журнал событий прибора: сохранённое событие с текстом из таблицы перекодировки
        Envelopes.getInstance().handle(new Envelope().setDevice(device.getNumber()).setEvent(Event.FIRE).setEventType(Event.FIRE.getType()));
        JsonArray events = new JsonArray();
        // The events list is polled up to 50 times, sleeping 100 ms between tries, until the
        // stored FIRE envelope shows up.
        for (int i = 0; i < 50 && events.size() == 0; i++, Thread.sleep(100)) {
            events = admin.ask("events", "{\"deviceID\":" + device.getId() + "}").getAsJsonObject("result").getAsJsonArray("events");
        }
        assertEquals(Event.FIRE.getMessage(), events.get(0).getAsJsonObject().get("message").getAsString().trim());
        // событие прибора, в номер которого входит номер этого, в журнал этого прибора не попадает
        Envelopes.getInstance().handle(new Envelope().setDevice(device.getNumber() + "0").setEvent(Event.ALARM).setEventType(Event.ALARM.getType()));
        for (int i = 0; i < 50 && EnvelopeRecord.listWithLimit(1, Collections.singleton(device.getNumber() + "0"),
                Collections.emptyList()).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, admin.ask("events", "{\"deviceID\":" + device.getId() + "}").getAsJsonObject("result").getAsJsonArray("events").size());

        oper.session.close();
        admin.session.close();
    }

    @Test
    public void armSocketAuthorizesByToken() throws Exception {
        Client stranger = connect("ws://127.0.0.1:" + arm + "/armsocket", null);
        JsonObject refused = stranger.ask("authorization", "{\"token\":\"wrong\"}");
        // A wrong token gets this description. The valid token is then tried on a new connection.
        assertEquals("Не удалось подключиться", refused.getAsJsonObject("result").get("description").getAsString());

        Client c = connect("ws://127.0.0.1:" + arm + "/armsocket", null);
        // Authorization is sent without waiting for its reply, and the next request is sent right
        // after it.
        c.session.getRemote().sendString("{\"action\":\"authorization\",\"result\":{\"token\":\"secret-token\"}}");
        JsonObject devices = c.ask("get", "{\"devices\":\"\"}");
        assertEquals("add", devices.get("action").getAsString());
        assertEquals("UdpPK4Jupiter", devices.getAsJsonObject("result").getAsJsonArray("devices").get(0)
                .getAsJsonObject().get("channel").getAsString());
        assertTrue(c.ask("get", "{\"sections\":\"\"}").toString().contains("\"sectionID\""));
        // взятие прибора: команда на каждый обычный раздел в очереди прибора
        c.session.getRemote().sendString("{\"action\":\"arm\",\"result\":{\"device\":" + device.getId() + "}}");
        for (int i = 0; i < 50 && !device.getCommandsQueue().toString().contains("Arm (1)"); i++) {
            Thread.sleep(100);
        }
        assertTrue(device.getCommandsQueue().toString(), device.getCommandsQueue().toString().contains("Arm (1)"));
        c.session.close();
    }

    @Test
    public void configuratorAnswersStatusAndConfig() throws Exception {
        String admin = basic("admin", "admin");
        JsonObject status = json(get(http, "/configurator?id=" + device.getId() + "&statusdevice", admin).body());
        // Status "3" is expected for the device set up in start. A config section that does not
        // exist, "zz", gives "error" as the result.
        assertEquals(status.toString(), "3", status.getAsJsonObject("result").get("status").getAsString());
        JsonObject config = json(get(http, "/configurator?id=" + device.getId() + "&configstate=ct", admin).body());
        assertTrue(config.toString(), config.toString().contains("ct1"));
        JsonObject missing = json(get(http, "/configurator?id=" + device.getId() + "&configstate=zz", admin).body());
        assertEquals("error", missing.get("result").getAsString());
    }

    @Test
    public void pagesAreServed() throws Exception {
        HttpResponse<String> gate = get(http, "/", basic("admin", "admin"));
        assertEquals(200, gate.statusCode());
        // The gate page must link to /websocket and /configurator and needs login. The ARM page is
        // served without login and links to /armsocket.
        assertTrue(gate.body().contains("/websocket") && gate.body().contains("/configurator"));
        assertEquals(401, get(http, "/", null).statusCode());
        HttpResponse<String> page = get(arm, "/", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/armsocket"));
    }
}
