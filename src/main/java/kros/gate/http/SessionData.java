package kros.gate.http;

import kros.common.interfaces.IKrosGateUser;

/**
 * Описывает сессию Web-протокола.
 */
public class SessionData {

    /**
     * ID оборудования, подписка на события которой выполняется текущей сессией.
     */
    private long deviceID = 0;

    /**
     * Идентификатор окружения.
     */
    private String envIdent = "";

    /**
     * Включена отсылка событий для текущей сессии.
     */
    private boolean enableEvents = false;

    /**
     * Включен режим конфигурации для текущей сессии.
     */
    private boolean enableConfigurator = false;

    /**
     * Включена обработка кодов для текущей сессии.
     */
    private boolean enableCodes = false;

    /**
     * Включен режим Обновления для текущей сессии.
     */
    private boolean enableUpdate = false;

    /**
     * Текущий пользователь для сессии.
     */
    private IKrosGateUser user = null;

    /**
     * Получает ID оборудования, подписка на события которого выполняется для сессии.
     * @return - ID оборудования, подписка на события которого выполняется для сессии.
     */
    public long getDeviceID() {
        return deviceID;
    }

    /**
     * Задаёт ID оборудования, подписка на события которого выполняется для сессии.
     * @param id - ID оборудования, подписка на события которого выполняется для сессии.
     */
    public void setDeviceID(long id) {
        if (deviceID != id) {
            deviceID = id;
        }
    }

    /**
     * Получает значение параметра активности события.
     * @return - true/false
     */
    public boolean getEnableEvents() {
        return enableEvents;
    }

    /**
     * Задаёт значение параметра активности события.
     * @param bool - true/false.
     */
    public void setEnableEvents(boolean bool) {
        if (enableEvents != bool) {
            enableEvents = bool;
        }
    }

    /**
     * Получает значение параметра активности конфигурации.
     * @return - true/false.
     */
    public boolean getEnableConfig() {
        return enableConfigurator;
    }

    /**
     * Задаёт значение параметра активности конфигурации.
     * @param bool - true/false.
     */
    public void setEnableConfig(boolean bool) {
        if (enableConfigurator != bool) {
            enableConfigurator = bool;
        }
    }

    /**
     * Получает идентификатор окружения.
     * @return - идентификатор окружения.
     */
    public String getEnvIdent() {
        return envIdent;
    }

    /**
     * Задаёт идентификатор окружения.
     * @param ident - идентификатор окружения.
     */
    public void setEnvIdent(String ident) {
        if (!envIdent.equals(ident)) {
            envIdent = ident;
        }
    }

    /**
     * Получает значение параметра активности обработки кодов.
     * @return - true/false.
     */
    public boolean getEnableCodes() {
        return enableCodes;
    }

    /**
     * Задаёт значение параметра активности обработки кодов.
     * @param bool - true/false.
     */
    public void setEnableCodes(boolean bool) {
        if (enableCodes != bool) {
            enableCodes = bool;
        }
    }

    /**
     * Получает значение параметра активности обновления страницы.
     * @return - true/false.
     */
    public boolean getEnableUpdate() {
        return enableUpdate;
    }

    /**
     * Задаёт значение параметра активности обновления страницы.
     * @param bool - true/false.
     */
    public void setEnableUpdate(boolean bool) {
        if (enableUpdate != bool) {
            enableUpdate = bool;
        }
    }

    /**
     * Получает текущего пользователя для сессии.
     * @return - текущий пользователь для сессии.
     */
    public IKrosGateUser getUser() {
        return user;
    }

    /**
     * Задаёт пользователя для веб-сессии.
     * @param user - текущий пользователь для веб-сессии.
     */
    public void setUser(IKrosGateUser user) {
        if (this.user != user) {
            this.user = user;
        }
    }
}
