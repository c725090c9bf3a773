package kros.common.tariff.interfaces;

import java.util.List;

/**
 * Описание тарифной опции, пример - тестирование, категории клиентов, Gate, ...
 * @see ITariff
 */
public interface ITariffOption {
    
    /**
     * ID
     * @return 
     */
    long getId();
    
    /**
     * Задать id
     * @param id
     * @return 
     */
    ITariffOption setId(long id);
    
    /**
     * Краткое наименование
     * @return 
     */
    String getName();
    
    /**
     * Задать краткое наименование
     * @param name
     * @return 
     */
    ITariffOption setName(String name);
    
    
    /**
     * Полное описание
     * @return 
     */
    String getDescription();
    
    /**
     * Задать полное описание
     * @param dsc
     * @return 
     */
    ITariffOption setDescription(String dsc);
    
    
    /**
     * Драйвера тарифной опции, пример MUP112, COM, ... 
     * @return 
     */
    List<String> getDrivers();
    
    /**
     * Цена тарифной опции
     * @return 
     */
    Double getCost();

    /**
     * Задать цену тарифной опции
     * @param cost
     * @return 
     */
    ITariffOption setCost(Double cost);
    
    
    
    /**
     * Получить признак модификации тарифной опции (требуется хранение, передача на сервер и т.п.)
     * @return 
     */
    boolean isActualized();
    
    /**
     * Задать признак модификации тарифной опции (требуется хранение, передача на сервер и т.п.)
     * @param yes
     * @return = this
     */
    ITariffOption setActualized(boolean yes);
    
    /**
     * Уведомление об обновлении
     * @throws java.lang.Exception
     * @return = this
     */
    ITariffOption signalUpdate() throws Exception;

    /**
     * Опция тестирования демо версиями
     * @return 
     */
    boolean isTestAllowed();

    /**
     * Опция тестирования демо версиями
     * @param allow
     * @return 
     */
    ITariffOption setTestAllowed(boolean allow);
    
    
    /**
     * Опция подключения к Gate
     * @return 
     */
    boolean isGateAllowed();

    /**
     * Опция подключения к Gate
     * @param allow
     * @return 
     */
    ITariffOption setGateAllowed(boolean allow);
    
    
    /**
     * Доступность в KursCustomer
     * @return 
     */
    boolean isKursCustomerAvailable();
    
    /**
     * Доступность в KursCustomer
     * @param available
     * @return 
     */
    ITariffOption setKursCustomerAvailable(boolean available);

    
    /**
     * Параметр опции, пример - конфигурация устройств
     * @return 
     */
    String getParameter();
    
    /**
     * Параметр опции, пример - конфигурация устройств
     * @param param
     * @return 
     */
    ITariffOption setParameter(String param);
}
