package kros.envelope.interfaces;

import java.io.Serializable;
import java.util.Date;

import kros.envelope.enums.Event;
import kros.envelope.enums.EventType;
import kros.envelope.primitives.Location;

/**
 * Интерфейс конверта.
 * В конверте содержится некая информация предоставляемая обработчикам.
 */
public interface IEnvelope extends Cloneable, Comparable<IEnvelope>, Serializable {

    /**
     * Получить идентификатор конверта
     * @return идентификатор конверта
     */
    long getId();
    
    /**
     * Установить идентификатор конверта
     * @param id идентификатор
     * @return текущий конверт
     */
    IEnvelope setId(long id);

    /**
     * Получить тип события конверта
     * @return тип события
     * @see EventType
     */
    EventType getEventType();

    /**
     * Установить тип события для конверта
     * @param eventType тип события
     * @return текущий конверт
     * @see EventType
     */
    IEnvelope setEventType(EventType eventType);

    /**
     * Получить код события
     * @return код события
     * @see Event
     */
    Event getEvent();
    
    /**
     * Установить код события
     * @param code код события
     * @return текущий конверт
     * @see Event
     */
    IEnvelope setEvent(Event code);
    
    /**
     * Получить время инцидента, указанное на устройстве
     * @return время инцидента
     */
    Date getTime();
    
    /**
     * Установить время инцидента, указанное на устройстве
     * @param time время инцидента
     * @return текущий конверт
     */
    IEnvelope setTime(Date time);

    /**
     * Получить время получения сообщения сервером
     * @return время получения сообщения
     */
    Date getReceivedTime();
    
    /**
     * Установить время получения сообщения сервером
     * @param receivedTime время получения сообщения
     * @return текущий конверт
     */
    IEnvelope setReceivedTime(Date receivedTime);
    
    /**
     * Получить номер устройства
     * @return номер устройства
     */
    Object getDevice();
    
    /**
     * Установить номер устройства
     * @param number номер устройства
     * @return текущий конверт
     */
    IEnvelope setDevice(Object number);
    
    /**
     * Получить номер раздела
     * @return номер раздела
     */
    int getSection();

    /**
     * Установить номер раздела
     * @param section раздел
     * @return текущий конверт
     */
    IEnvelope setSection(int section);
    
    /**
     * Получить номер зоны
     * @return номер зоны
     */
    int getSensor();
    
    /**
     * Установить номер зоны
     * @param sensor зона
     * @return текущий конверт
     */
    IEnvelope setSensor(int sensor);
    
    /**
     * Получить номер расширителя
     * @return номер расширителя или -1
     */
    int getExtender();

    /**
     * Установить номер расширителя
     * @param extender расширитель или -1
     * @return текущий конверт
     */
    IEnvelope setExtender(int extender);
    
    /**
     * Получить сырое сообщение, полученное от устройства если есть
     * @return сырое сообщение или null
     */
    Object getSourceMessage();
    
    /**
     * Установить сырое сообщение, полученное от устройства если есть
     * @param o сырое сообщение или null
     * @return текущий конверт
     */
    IEnvelope setSourceMessage(Object o);
    
    /**
     * Получить дополнительное значение
     * @return значение (например: температура)
     */
    Object getValue();

    /**
     * Установить дополнительное значение
     * @param value значение (например: температура)
     * @return текущий конверт
     */
    IEnvelope setValue(Object value);
    
    /**
     * Получить пользователя (в виде кода)
     * @return код пользователя
     */
    Object getUser();

    /**
     * Установить пользователя (в виде кода)
     * @param code код пользователя
     * @return текущий конверт
     */
    IEnvelope setUser(Object code);

    /**
     * Получить оператора (в виде кода)
     * @return код оператора
     */
    Object getOperator();

    /**
     * Установить оператора (в виде кода)
     * @param code код оператора
     * @return текущий конверт
     */
    IEnvelope setOperator(Object code);
    
    /**
     * Получить номер порта, в который поступило сообщение
     * @return номер порта
     */
    int getPort();

    /**
     * Установить номер порта, в который поступило сообщение
     * @param port номер порта
     * @return текущий конверт
     */
    IEnvelope setPort(int port);

    /**
     * Получить код состояния конверта
     * @return код
     */
    int getFlags();

    /**
     * Установить код состояния конверта
     * @param flags код
     * @return текущий конверт
     */
    IEnvelope setFlags(int flags);

    /**
     * Получить признак обработки конверта в ядре DataProcessor
     * @return true - конверт обработан в ядре
     */
    boolean isProcessed();

    /**
     * Установить признак обработки конверта в ядре DataProcessor
     * @param yes true - конверт обработан в ядре
     * @return текущий конверт
     */
    IEnvelope setProcessed(boolean yes);

    
    /**
     * Получить признак обработки конверта в web-arm
     * @return true - конверт обработан в web-arm
     */
    boolean isProcessedWebArm();

    /**
     * Установить признак обработки конверта в web-arm
     * @param yes true - конверт обработан в web-арм
     * @return текущий конверт
     */
    IEnvelope setProcessedWebArm(boolean yes);

    /**
     * Получить состояние оборудования
     * @return состояние оборудования или 0
     */
    int getDeviceCondition();
    
    /**
     * Установить состояние оборудования
     * @param condition состояние оборудования или 0
     */
    void setDeviceCondition(int condition);
    
    /**
     * Получить признак генерированности конверта
     * @return true - конверт сгенерирован
     */
    boolean isGenerated();

    /**
     * Установить признак генерированности конверта
     * @param yes true - конверт сгенерирован
     * @return текущий конверт
     */
    IEnvelope setGenerated(boolean yes);

    /**
     * Получить пометку
     * @return true - конверт помечен
     */
    boolean isMarked();

    /**
     * Установить пометку
     * @param yes true - конверт помечен
     * @return текущий конверт
     */
    IEnvelope setMarked(boolean yes);

    /**
     * Получить признак блокировки конверта
     * @return true - конверт заблокирован
     */
    boolean isBlocked();

    /**
     * Установить признак блокировки конверта
     * @param yes true - конверт заблокирован
     * @return текущий конверт
     */
    IEnvelope setBlocked(boolean yes);

    /**
     * Получить признак первичного приема сообщения
     * @return true - если первичный прием
     */
    boolean isRaw();

    /**
     * Установить признак первичного приема сообщения
     * @param yes true - если первичный прием
     * @return текущий конверт
     */
    IEnvelope setRaw(boolean yes);

    /**
     * Получить признак пустоты конверта
     * @return true - конверт пустой
     */
    boolean isEmpty();

    /**
     * Получить признак принадлежности конверта радиорасширителю
     * @return true - радиорасширитель, false - обычный расширитель
     */
    boolean isRadioExtender();

    /**
     * Установить признак принадлежности конверта радиорасширителю
     * @param t если true - радиорасширитель, false - обычный расширитель
     * @return текущий конверт
     */
    IEnvelope setRadioExtender(boolean t);

    /**
     * Получить строку для отладки или логов.
     * @return в виде - [device][.ext]/[section]:[sensor]
     */
    String getPoint();
    
    /**
     * Вернуть признак актуальности сигнатуры. 
     * Актуальность сигнатуры неизбежна в ряде случаев:
     * при обновлении событий в DM, при обработке конверта в ядре и тп.
     * @return true - сигнатура актуальна, false - нет.
     */
    boolean isActualized();
    
    /**
     * Установить признак актуальности сигнатуры
     * @param yes true - сигнатура актуальна, false - нет.
     * @return текущий конверт
     */
    IEnvelope setActualized(boolean yes);
    
    /**
     * Установить признак актуальности сигнатуры и 
     * поставить конверт в очередь DataProcessor.
     * @return текущий конверт
     * @throws Exception если DataProcessor не найден в текущем контексте или 
     *          очередь переполнена.
     */
    IEnvelope signalUpdate() throws Exception;
    
    /**
     * Получить местоположение ItemDevice
     * @return местоположение устройства или null
     */
    Location getLocation();

    /**
     * Установить местоположение ItemDevice
     * @param location местоположение устройства
     * @return текущий конверт
     */
    IEnvelope setLocation(Location location);

}
