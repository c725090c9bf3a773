package kros.common.tariff.interfaces;

import java.net.InetAddress;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import kros.common.tariff.primitives.BillingType;

public interface IBilling {

    
    /**
     * Получить признак модификации счета (требуется хранение, передача в хранилище и т.п.)
     * @return 
     */
    boolean isActualized();
    
    /**
     * Задать признак модификации счета (требуется хранение, передача в хранилище и т.п.)
     * @param yes
     * @return = this
     */
    IBilling setActualized(boolean yes);
    
    /**
     * Уведомление об обновлении
     * @throws java.sql.SQLException
     * @return = this
     */
    IBilling signalUpdate() throws SQLException;
    
    
    /**
     * ID биллинга
     * @return 
     */
    long getId();

    /**
     * Задать ID рассчета
     * @param id
     * @return = this
     */
    IBilling setId(long id);
    
    /**
     * Получить время счета
     * @return 
     */
    Timestamp getTime();
    
    /**
     * Задать время счета
     * @param time
     * @return = this
     */
    IBilling setTime(Timestamp time);
    
    /**
     * Получить тип счета
     * @return 
     */
    BillingType getType();

    /**
     * Задать тип счета
     * @param type
     * @return = this
     */
    IBilling setType(BillingType type);
    
    
    /**
     * Получить id ватчера, по которому выпущен счет
     * @return 
     */
    long getWatcherId();

    /**
     * Задать id ватчера, по которому выпущен счет
     * @param id
     * @return = this
     */
    IBilling setWatcherId(long id);
    
 
    /**
     * Получить certID
     * @return 
     */
    long getCertID();

    /**
     * Задать certID
     * @param id
     * @return = this
     */
    IBilling setCertID(long id);
    
 
    /**
     * Получить адрес сертификата
     * @return 
     */
    InetAddress getAddress();

    /**
     * Задать адрес сертификата
     * @param in
     * @return = this
     */
    IBilling setAddress(InetAddress in);
    
 
    /**
     * Получить флаги сертификата
     * @return 
     */
    int getFlags();

    /**
     * Задать флаги сертификата
     * @param flags
     * @return = this
     */
    IBilling setFlags(int flags);
    
    
    /**
     * Получить время в сети
     * @return 
     */
    long getTimeOnline();

    /**
     * Задать время в сети
     * @param t
     * @return = this
     */
    IBilling setTimeOnline(long t);
    
 
    /**
     * Получить время в охране
     * @return 
     */
    long getTimeArmed();

    /**
     * Задать время в охране
     * @param t
     * @return = this
     */
    IBilling setTimeArmed(long t);
    
    
    /**
     * Получить время наблюдения
     * @return 
     */
    long getTimeGuard();

    /**
     * Задать время наблюдения
     * @param t
     * @return = this
     */
    IBilling setTimeGuard(long t);
       
    
    /**
     * Получить кол-во включений в сеть
     * @return 
     */
    long getCountOnline();

    /**
     * Задать кол-во включений в сеть
     * @param c
     * @return = this
     */
    IBilling setCountOnline(long c);
       
    
    /**
     * Получить кол-во постановок под охрану
     * @return 
     */
    long getCountArmed();

    /**
     * Задать включений под охрану
     * @param c
     * @return = this
     */
    IBilling setCountArmed(long c);
       
    
    /**
     * Получить включений в наблюдение
     * @return 
     */
    long getCountGuard();

    /**
     * Задать включений в наблюдение
     * @param c
     * @return = this
     */
    IBilling setCountGuard(long c);
    
    /**
     * Получить CertUUID
     * @return 
     */
    UUID getCertUUID();
    
    /**
     * Задать CertUUID
     * @param uuid
     * @return = this
     */
    IBilling setCertUUID(UUID uuid);
    
    
    /**
     * Получить WatcherUUID
     * @return 
     */
    UUID getWatcherUUID();
    
    /**
     * Задать WatcherUUID
     * @param uuid
     * @return = this
     */
    IBilling setWatcherUUID(UUID uuid);

    
    /**
     * Получить включений под охрану
     * @return 
     */
    long getCountArms();

    /**
     * Задать включений под охрану
     * @param c
     * @return = this
     */
    IBilling setCountArms(long c);

    
    /**
     * Получить выключений из-под охраны
     * @return 
     */
    long getCountDisarms();

    /**
     * Задать выключений из-под охраны
     * @param c
     * @return = this
     */
    IBilling setCountDisarms(long c);

}
