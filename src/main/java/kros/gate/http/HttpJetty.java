/*
 * Holds one process-wide Jetty server for the gate. init builds it, and start and stop run it;
 * both need init to have run first, because server stays null until then. init always opens an
 * HTTP connector and adds HTTPS only when the key store file exists. It puts every path behind
 * BASIC authentication with an initially empty user store and maps the query, WebSocket and
 * configurator servlets plus the static gate page. The built server is handed to NetFactoryGate,
 * which then refreshes the users; stop closes the WebSocket sessions NetFactoryGate tracks before
 * stopping Jetty.
 */
package kros.gate.http;

import java.io.File;

import kros.common.server.settings.Settings;
import kros.common.toolbox.Log;
import kros.gate.ConfiguratorServlet;
import kros.gate.servlets.QueryServlet;
import kros.gate.servlets.ServletWebSocket;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Основной веб-сервер шлюза: страница шлюза, запросы /query, веб-сокет шлюза и удалённый конфигуратор.
 * Доступ ко всему - по BASIC-аутентификации пользователей шлюза.
 */
public class HttpJetty {

    /**
     * Created eagerly when the class loads, so getInstance never returns null; the server inside
     * is built later by init.
     */
    private static final HttpJetty instance = new HttpJetty();
    private Server server = null;

    /**
     * Получает экземпляр текущего класс.
     * @return - экземпляр класса.
     */
    public static HttpJetty getInstance() {
        return instance;
    }

    /**
     * Создаёт сервер HTTP (и HTTPS при наличии хранилища ключей), настраивает порты,
     * аутентификацию пользователей, сервлеты и страницу шлюза.
     * @param httpPort - номер порта HTTP.
     * @param httpsPort - номер порта HTTPS.
     */
    public void init(int httpPort, int httpsPort) {
        server = new Server();

        //настраиваем соединение, устанавливаем номер порта, на котором будет работать сервис
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(httpPort);
        // setConnectors replaces the connector list. The HTTPS connector below is appended with
        // addConnector, so the HTTP one stays.
        server.setConnectors(new Connector[]{connector});

        //HTTPS - только если есть хранилище ключей
        String keyStore = Settings.getInstance().get("server.trust.store", System.getProperty("user.dir") + File.separatorChar + "conf" + File.separatorChar + "keystore.jks");
        if (new File(keyStore).exists()) {
            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keyStore);
            sslContextFactory.setKeyStorePassword(Settings.getInstance().get("server.trust.password", "password"));
            HttpConfiguration httpsConfig = new HttpConfiguration();
            httpsConfig.addCustomizer(new SecureRequestCustomizer());
            // TLS is handled first, then the decrypted stream goes to the HTTP/1.1 factory, whose
            // SecureRequestCustomizer marks those requests as secure.
            ServerConnector sslConnector = new ServerConnector(server,
                    new SslConnectionFactory(sslContextFactory, "http/1.1"),
                    new HttpConnectionFactory(httpsConfig));
            sslConnector.setPort(httpsPort);
            server.addConnector(sslConnector);
        } else {
            Log.log("WEBSocket", "HTTPS").warn("Хранилище ключей " + keyStore + " не найдено, HTTPS не запущен");
        }

        //пользователи шлюза - заполняются NetFactoryGate.refreshUserStore()
        HashLoginService loginService = new HashLoginService("KrosGate");
        // Starts empty, so no login succeeds until the store is refreshed at the end of init.
        loginService.setUserStore(new UserStore());
        server.addBean(loginService);

        // The role "user" is required on top of authentication, so every account placed in the
        // store needs that role to get through.
        Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
        constraint.setAuthenticate(true);
        ConstraintMapping mapping = new ConstraintMapping();
        mapping.setPathSpec("/*");
        mapping.setConstraint(constraint);
        ConstraintSecurityHandler security = new ConstraintSecurityHandler();
        security.setAuthenticator(new BasicAuthenticator());
        security.setLoginService(loginService);
        security.addConstraintMapping(mapping);

        //ссылка на WEB-приложение
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
        context.setContextPath("/");
        context.setSecurityHandler(security);
        context.addServlet(new ServletHolder(new QueryServlet()), "/query/*");
        context.addServlet(new ServletHolder(new ServletWebSocket()), "/websocket/*");
        context.addServlet(new ServletHolder(new ConfiguratorServlet()), "/configurator/*");

        //страница шлюза
        ServletHolder page = new ServletHolder("default", DefaultServlet.class);
        // The web folder must be on the classpath: otherwise getResource returns null and this
        // line throws. toExternalForm keeps the location as a URL, so it also works inside a jar.
        page.setInitParameter("resourceBase", HttpJetty.class.getClassLoader().getResource("web").toExternalForm());
        page.setInitParameter("dirAllowed", "false");
        context.setWelcomeFiles(new String[]{"index.html"});
        // Mapped to / as the default servlet, it serves every path not taken by the three prefixes
        // above, with index.html as the welcome file and directory listing turned off.
        context.addServlet(page, "/");

        //назначаем обработчики
        server.setHandler(context);

        NetFactoryGate.getInstance().setHttpServer(server);
        // Runs after setHttpServer, once the login service has been registered as a bean of the
        // server.
        NetFactoryGate.getInstance().refreshUserStore();
    }

    /**
     * Запускает сервер.
     * @return текущий экземпляр класса.
     * @throws Exception ошибка выполнения.
     */
    public HttpJetty start() throws Exception {
        server.start();
        return this;
    }

    /**
     * Останавливает работу сервера.
     * @throws Exception ошибка выполнения.
     */
    public void stop() throws Exception {
        // Open gate pages are closed first, so each client gets a close frame before Jetty stops
        // its connectors.
        for (Session s : NetFactoryGate.getInstance().getWebSockets()) {
            s.close();
        }
        server.stop();
    }
}
