package kros.common.tariff.primitives;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kros.common.exceptions.OutOfBufferException;
import kros.common.tariff.interfaces.ITariff;
import kros.common.toolbox.ByteBuffer;

/**
 * Реализация Объекта Тарифа
 */
public class Tariff implements ITariff, Serializable, Cloneable {

       
    private static final int FLAG_ACTUALIZED = 0x0001;
    
    
    protected long id = -1;
    protected String name = "";
    protected int period = 0;
    protected int devices = 0; 
    protected int watchers = 0;
    protected int arms = 0;
    protected List<String> drivers = new ArrayList<String>();
    protected Double cost = 0.0;
    protected int flags = FLAG_ACTUALIZED;
    protected String versionLimit = "";

    
    /**
     * Получить признак модификации тарифа (требуется хранение, передача на сервер и т.п.)
     * @return 
     */
    @Override
    public boolean isActualized() {
        return (flags & FLAG_ACTUALIZED) != 0;
    }
    
    
    /**
     * Задать признак модификации тарифа (требуется хранение, передача на сервер и т.п.)
     * @param yes
     * @return = this
     */
    @Override
    public ITariff setActualized(boolean yes) {
        if (yes) flags |= FLAG_ACTUALIZED;
        else flags &= ~FLAG_ACTUALIZED;
        return this;
    }
    
    
    /**
     * Уведомление об обновлении
     * @return = this
     */
    @Override
    public ITariff signalUpdate() throws Exception {
        if (isActualized()) {
        }
        return this;
    }
    
    
    /**
     * Сериализация
     * @return 
     */
    public ByteBuffer pack() {
        ByteBuffer packet = new ByteBuffer().
                putDWord(id).
                putString(name).
                putWord(period).
                putWord(devices).
                putWord(watchers).
                putString(String.join(",", drivers)).
                putFloat(cost.floatValue()).
                putWord(flags).
                putString(versionLimit).
                putWord(arms);
        return packet.createMarked();
    }
    
    
    /**
     * Запись данных
     * @param packet
     * @return = this
     */
    public ITariff apply(ByteBuffer packet) {
        try {
            packet.mark();
            id = packet.getDWord();
            name = packet.getString();
            period = packet.getWord();
            devices = packet.getWord();
            watchers = packet.getWord();
            drivers.clear();
            for (String s: packet.getString().split(",")) if (!s.trim().isEmpty()) drivers.add(s.trim());
            cost = (double)packet.getFloat();
            flags = packet.getWord();
            versionLimit = packet.getString();
            arms = packet.getWord();
        }  catch (OutOfBufferException e) {
            return this;
        }  finally {
            packet.release();
        }
        return this;
    }
    
    
    /**
     * Получить в виде строки
     * @return 
     */
    @Override
    public String toString() {
        String str = name +
                (period > 0 ? ", " + period + " дней" : "") +
                (devices > 0 ? ", " + devices + " приборов" : "") +
                (arms > 0 ? ", " + arms + " АРМов" : "") +
                (watchers > 0 ? ", " + watchers + " организаций" : "") +
                (versionLimit.isEmpty() ? "" : ", доступный релиз " + versionLimit);
        if (!drivers.isEmpty()) str += " [" + String.join(", ", drivers) + "]";
        return str;
    }
    
    
    @Override
    public Tariff clone() {
        Tariff t = new Tariff();
        t.id = id;
        t.name = name;
        t.period = period;
        t.devices = devices;
        t.watchers = watchers;
        t.arms = arms;
        t.drivers.addAll(drivers);
        t.cost = cost;
        t.flags = flags;
        t.versionLimit = versionLimit;
        return t;
    }

    
    /**
     * 
     * @return id 
     */
    @Override
    public long getId() {
        return id;
    }
    
    /**Set tariff id
     * 
     * @param id
     * @return 
     */
    @Override
    public ITariff setId(long id) {
        this.id = id;
        return this;
    }

    /**
     * 
     * @return name
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**Set tariff name
     * 
     * @param name
     * @return 
     */
    @Override
    public ITariff setName(String name) {
        this.name = name;
        return this;
    }
    
    
    /**
     * 
     * @return гарантия поддержки в днях
     */
    @Override
    public int getPeriod() {
        return period;
    }
    
    /**Set гарантия поддержки в днях
     * 
     * @param period
     * @return 
     */
    @Override
    public ITariff setPeriod(int period) {
        this.period = period;
        return this;
    }
    
    /**
     * 
     * @return кол-во приборов
     */
    @Override
    public int getDevices() {
        return devices;
    }

    /**Set кол-во приборов
     * 
     * @param devices
     * @return 
     */
    @Override
    public ITariff setDevices(int devices) {
        this.devices = devices;
        return this;
    }
    
    /**
     * 
     * @return кол-во ватчеров
     */
    @Override
    public int getWatchers() {
        return watchers;
    }
    
    /**Set кол-во ватчеров
     * 
     * @param watchers
     * @return 
     */
    @Override
    public ITariff setWatchers(int watchers) {
        this.watchers = watchers;
        return this;
    }

    
    /**
     * 
     * @return цена
     */
    @Override
    public Double getCost() {
        return cost;
    }
    
    /**Set цена
     * 
     * @param cost
     * @return 
     */
    @Override
    public ITariff setCost(Double cost) {
        this.cost = cost;
        return this;
    }
    
    /**
     * 
     * @return список драйверов приборов
     */
    @Override
    public List<String> getDrivers() {
        return drivers;
    }


    /**
     * Ограничение доступных версий релизов - список первых цифр через системный разделитель
     * @return
     */
    @Override
    public String getVersionLimit() {
        return versionLimit;
    }

    
    /**
     * Ограничение доступных версий релизов - список первых цифр через системный разделитель
     * @param versionLimit
     * @return
     */
    @Override
    public ITariff setVersionLimit(String versionLimit) {
        this.versionLimit = versionLimit;
        return this;
    }

    @Override
    public boolean equals(Object t) {
        return (t instanceof ITariff) && (((ITariff)t).getId() == id) ;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 41 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public int getArms() {
        return arms;
    }


    @Override
    public ITariff setArms(int arms) {
        this.arms = arms;
        return this;
    }
    
}
