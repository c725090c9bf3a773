package kros.gate.http;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kros.common.interfaces.IKrosGateUser;
import kros.common.server.toolbox.DBCore;
import kros.envelope.primitives.Envelope;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Класс - фабрика сетевых сервисов приёма/передачи данных.
 */
public class NetFactoryGate {
	
    private static final NetFactoryGate instance = new NetFactoryGate();
    //сокеты для пользователей
    //список всех Web-клиентов
    private final Set<Session> webSockets = new CopyOnWriteArraySet<>();
    //список всех WebArm-клиентов
    private final Set<Session> webArmSocketsSockets = new CopyOnWriteArraySet<>();

    private final Map<Session, SessionData> sessionData = new ConcurrentHashMap<>();
    
    // HttpServer
    private final Map<Integer, HttpServer> httpServers = new ConcurrentHashMap<>();

    private volatile Set<Long> changedDevices = ConcurrentHashMap.newKeySet();
    private volatile Set<Long> changedSections = ConcurrentHashMap.newKeySet();
    private volatile Map<String, Set<Long>> newFaults = new ConcurrentHashMap<>();
    private final List<Envelope> newEventsForWebArm = Collections.synchronizedList(new ArrayList<>());
    private final List<Envelope> newEventsForGate = Collections.synchronizedList(new ArrayList<>());

    private final Map<Session, IKrosGateUser> sessionUser = new ConcurrentHashMap<>();

    /**
     * Аутентификация на сервере.
     */
    private Server httpServer = null;

    /**
     * Получает экземпляр текущего класса.
     * @return - экземпляр.
     */
    public static NetFactoryGate getInstance() {
        return instance;
    }

    /**
     * Получает список зарегистрированных серверов НТТР.
     * @return - список серверов.
     */
    public Map<Integer, HttpServer> getHttpServers() {
        return httpServers;
    }

    /**
     * @return the sessionUser
     */
    public Map<Session, IKrosGateUser> getSessionUser() {
        return sessionUser;
    }

    /**
     * Получает список web-сессий.
     * @return - список web-сессий.
     */
    public Set<Session> getWebSockets() {
        return webSockets;
    }

    /**
     * Получает список WebArm-сессий.
     * @return - список WebArm-сессий.
     */
    public Set<Session> getWebArmSockets() {
        return webArmSocketsSockets;
    }

    /**
     * Получает сессии Web-протокола.
     * @return - описание сессий.
     */
    public Map<Session, SessionData> getSessionData() {
        return sessionData;
    }

    /**
     * Получает список оборудования, состояние которого изменилось.
     * @return - список оборудования, состояние которого изменилось.
     */
    public Set<Long> getChangedDevices() {
        return changedDevices;
    }

    /**
     * Получает список секций, состояние которых изменилось.
     * @return - список секций, состояние которых изменилось.
     */
    public Set<Long> getChangedSections() {
        return changedSections;
    }

    /**
     * Получает список новых событий для Web и WebArm.
     * @return - список новых событий для Web и WebArm
     */
    public List<Envelope> getNewEventsForWebArm() {
        return newEventsForWebArm;
    }
    
    /**
     * Получает список новых событий для Шлюза.
     * @return - список новых событий для Шлюза.
     */
    public List<Envelope> getNewEventsForGate() {
        return newEventsForGate;
    }

    /**
     * Получает список добавленных и удаленных отвалов.
     * @return - список добавленных и удаленных отвалов.
     */
    public Map<String, Set<Long>> getNewFaults() {
        return newFaults;
    }

    /**
     * Получает отвалы. Очищает внутренние списки.
     * @return - список отвалов.
     */
    public synchronized Map<String, Set<Long>> getFaultsWithCleaning() {
        Map<String, Set<Long>> faults = new ConcurrentHashMap<>();
        faults.put("toAdd", new HashSet<>(newFaults.get("toAdd")));
        faults.put("toRemove", new HashSet<>(newFaults.get("toRemove")));

        // очищаем внутренние списки
        NetFactoryGate.getInstance().getNewFaults().forEach((key, value) -> value.clear());
        return faults;
    }

    /**
     * Получает сервер аутентификации.
     * @return - сервер аутентификации.
     */
    public Server getHttpServer() {
        return this.httpServer;
    }

    /**
     * Задаёт web-сервер шлюза.
     * @param httpServer - web-сервер шлюза.
     */
    public void setHttpServer(Server httpServer) {
        this.httpServer = httpServer;
    }

    /**
     * Обновляет список пользователей.
     */
    public void refreshUserStore() {
        if (httpServer != null) {
            UserStore userStore = new UserStore();
            for (IKrosGateUser user : DBCore.getUsers().values()) {
                if (!user.isDeleted() && !user.getLogin().isEmpty()) {
                    userStore.addUser(
                        user.getLogin(), 
                        Credential.getCredential("MD5:" + user.getMd5Password()), 
                        new String[]{"user"}
                    );
                }
            }
            HashLoginService loginService = httpServer.getBean(HashLoginService.class);
            loginService.setUserStore(userStore);
            httpServer.addBean(loginService);
            loginService.getConfig();
        }
    }
}
