package kros.gate.http;

import kros.gate.servlets.ServletWebArm;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Класс для реализации функции веб-сервера.
 */
public class HttpJettyWebArm {
	
    private static final HttpJettyWebArm instance = new HttpJettyWebArm();
    private Server server = null;

    /**
     * Получает экземпляр текущего класс.
     * @return - экземпляр класса.
     */
    public static HttpJettyWebArm getInstance() {
        return instance;
    }

    /**
     * Создаёт сервер HTTP, настраивает порт.
     * Создаёт контекст и указывает место хранения html-странички веб-сервера.
     * @param httpPort - номер порта HTTP.
     */
    public void init(int httpPort) {
        server = new Server();

        //настраиваем соединение, устанавливаем номер порта, на котором будет работать сервис
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(httpPort);
        server.setConnectors(new Connector[]{connector});

        //ссылка на WEB-приложение
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new ServletWebArm()), "/armsocket/*");

        //указание рабочей директории
        ResourceHandler resourceHandler = new ResourceHandler();
        resourceHandler.setDirectoriesListed(false);
        resourceHandler.setWelcomeFiles(new String[]{"index.html"});
        resourceHandler.setResourceBase(HttpJettyWebArm.class.getClassLoader().getResource("html").toExternalForm());

        ContextHandler contextHandler = new ContextHandler();
        contextHandler.setContextPath("/");
        contextHandler.setHandler(resourceHandler);

        ContextHandlerCollection handlers = new ContextHandlerCollection();
        handlers.setHandlers(new Handler[]{contextHandler, context});

        //назначаем обработчики
        server.setHandler(handlers);
    }

    /**
     * Запускает сервер.
     * @return текущий экземпляр класса.
     * @throws Exception ошибка выполнения.
     */
    public HttpJettyWebArm start() throws Exception {
        server.start();
        return this;
    }

    /**
     * Останавливает работу сервера.
     * @throws Exception ошибка выполнения.
     */
    public void stop() throws Exception {
        for (Session s : NetFactoryGate.getInstance().getWebArmSockets()) {
            s.close();
        }
        server.stop();
    }
}
