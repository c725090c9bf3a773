package kros.common.tariff.interfaces;

import java.util.List;

public interface ITariff {
    
   /**
     * 
     * @return id 
     */
    long getId();
    
    /**Set tariff id
     * 
     * @param id
     * @return 
     */
    ITariff setId(long id);

    /**
     * 
     * @return name
     */
    String getName();
    
    /**Set tariff name
     * 
     * @param name
     * @return 
     */
    ITariff setName(String name);
    
    
    /**
     * 
     * @return гарантия поддержки в днях
     */
    int getPeriod();
    
    /**Set гарантия поддержки в днях
     * 
     * @param period
     * @return 
     */
    ITariff setPeriod(int period);
    
    /**
     * 
     * @return кол-во приборов
     */
    int getDevices();
    
    /**Set кол-во приборов
     * 
     * @param devices
     * @return 
     */
    ITariff setDevices(int devices);
    
    /**
     * 
     * @return кол-во ватчеров
     */
    int getWatchers();
    
    /**Set кол-во ватчеров
     * 
     * @param watchers
     * @return 
     */
    ITariff setWatchers(int watchers);
    
    
    /**
     * 
     * @return кол-во АРМов
     */
    int getArms();
    
    /**Set кол-во АРМов
     * 
     * @param arms
     * @return 
     */
    ITariff setArms(int arms);
    
    /**
     * 
     * @return цена
     */
    Double getCost();
    
    /**Set цена
     * 
     * @param cost
     * @return 
     */
    ITariff setCost(Double cost);
    
    /**
     * 
     * @return список драйверов приборов
     */
    List<String> getDrivers();
    
    /**
     * Получить признак модификации тарифа (требуется хранение, передача в хранилище и т.п.)
     * @return 
     */
    boolean isActualized();
    
    /**
     * Задать признак модификации тарифа (требуется хранение, передача в хранилище и т.п.)
     * @param yes
     * @return = this
     */
    ITariff setActualized(boolean yes);
    
    /**
     * Уведомление об обновлении
     * @throws java.lang.Exception
     * @return = this
     */
    ITariff signalUpdate() throws Exception;
    
    
    /**
     * Ограничение доступных версий релизов - список первых цифр через системный разделитель
     * @return 
     */
    String getVersionLimit();
    
    /**
     * Ограничение доступных версий релизов - список первых цифр через системный разделитель
     * @param versionLimit
     * @return = this
     */
    ITariff setVersionLimit(String versionLimit);
}
