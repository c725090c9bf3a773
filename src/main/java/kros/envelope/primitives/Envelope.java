/*
 * A mutable event record passed between components. It holds the device, the
 * extender/section/sensor address, the event type and code, the device and receive times, the user
 * and operator, and a bitmask of flags. Most setters return this for chaining and set the
 * ACTUALIZED flag when the new value differs from the old one. Copies can be made with the copy
 * constructor or clone, and construct fills the record from a database row. equals, hashCode and
 * compareTo define content equality and ordering by receive time.
 */
package kros.envelope.primitives;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

import kros.envelope.enums.Event;
import kros.envelope.enums.EventType;
import kros.envelope.interfaces.IEnvelope;

/**
 * Конверт для передачи различной информации между объектами.
 * Информация об устройстве - симда и ключ ItemDevice
 * Информация о пользователе - код
 * Тип события - код
 * Событие - код
 * Время получения и время зарегистрированное на устройстве
 * Номер рабочего места - код
 * Дополнительное поле
 *
 */
public class Envelope implements IEnvelope, Serializable {
    /**
     * Each flag is a separate bit within flags, so the flags combine freely and each is set or
     * cleared with its own mask.
     */
    private static final int FLAG_PROCESSED = 0x01;     // Обработан в ядре DataProcessor
    private static final int FLAG_GENERATED = 0x04;     // Сгенерированный конверт
    private static final int FLAG_MARKED = 0x08;        // Пометка
    private static final int FLAG_BLOCKED = 0x10;       // Блокировка
    private static final int FLAG_RAW = 0x20;           // Первичный полученный конверт
    private static final int FLAG_RADIO = 0x40;         // Конверт получен от радиорасширителя
    private static final int FLAG_PROCESSED_WEBARM = 0x80;     // Обработан в web-arm
    /**
     * Set by most field setters when a value actually changes; it is cleared only through
     * setActualized(false) or setFlags.
     */
    private static final int FLAG_ACTUALIZED = 0x8000;  // Актуализирована ли сигнатура?


    
    /**
     * A value of -1 here and in section, sensor, extender and port means "not set"; getPoint
     * prints non-positive address parts as 0.
     */
    protected long id = -1;                     // id
    /**
     * Both timestamps start at the moment of construction, so a new envelope never holds a null
     * time.
     */
    protected Date time = new Date(System.currentTimeMillis());
    protected Date receivedTime = new Date(System.currentTimeMillis());
    protected EventType eventType = EventType.UNDEFINED;    // тип события
    protected Event event = Event.UNDEFINED;     // код события устройства
    protected Object device = null;
    protected int section = -1;
    protected int sensor = -1;
    protected int extender = -1;
    protected Object sourceMessage = null;
    protected Object value = null;
    protected Object user = null;
    protected Object operator = null;
    protected int deviceCondition = 0;           // код состояния системы
    protected int port = -1;                    // номер порта полученный конверток
    protected Location location = null;
    protected int flags = 0;
    
    public Envelope() {
    }
    
    /**
     * Конверт-копия заданного конверта
     * @param e конверт со сформированными сигнатурами полей
     */
    public Envelope(IEnvelope e) {
        // Copies field by field and shares the object references (Dates, device, value and so on)
        // with the source, including its flags and its ACTUALIZED bit.
        id = e.getId();
        time = e.getTime();
        receivedTime = e.getReceivedTime();
        eventType = e.getEventType();  
        event = e.getEvent();
        device = e.getDevice();
        section = e.getSection();
        sensor = e.getSensor();
        extender = e.getExtender();
        sourceMessage = e.getSourceMessage();
        value = e.getValue();        
        user = e.getUser();
        operator = e.getOperator();
        port = e.getPort();
        flags = e.getFlags();
        deviceCondition = e.getDeviceCondition();
        location = e.getLocation();
    }

    @Override
    public long getId() {
        return id;
    }
    
    @Override
    public IEnvelope setId(long id) {
        // Compares before assigning, so setting the same value leaves the ACTUALIZED bit
        // untouched; the other setters follow this pattern.
        if (this.id != id) {
            setActualized(true);
        }
        this.id = id;
        return this;
    }

    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public IEnvelope setTime(Date time) {
        // equals is called on the current time, so the current time must be non-null when this is
        // called.
        if (!this.time.equals(time)) {
            setActualized(true);
        }
        this.time = time;
        return this;
    }

    @Override
    public Date getReceivedTime() {
        return receivedTime;
    }

    @Override
    public IEnvelope setReceivedTime(Date time) {
        if (!receivedTime.equals(time)) {
            setActualized(true);
        }
        this.receivedTime = time;
        return this;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public IEnvelope setEventType(EventType type) {
        if (eventType != type) {
            setActualized(true);
        }
        this.eventType = type;
        return this;
    }

    @Override
    public Event getEvent() {
        return event;
    }
    
    @Override
    public IEnvelope setEvent(Event code) {
        if (event != code) {
            setActualized(true);
        }
        this.event = code;
        return this;
    }

    @Override
    public Object getDevice() {
        return device;
    }
    
    @Override
    public IEnvelope setDevice(Object number) {
        // equals is called on the argument, so a null device throws NullPointerException;
        // setSourceMessage, setValue, setUser and setOperator share this precondition.
        if (!number.equals(device)) {
            setActualized(true);
        }
        this.device = number;
        return this;
    }

    @Override
    public int getSection() {
        return section;
    }
    
    @Override
    public IEnvelope setSection(int section) {
        if (this.section != section) {
            setActualized(true);
        }
        this.section = section;
        return this;
    }

    @Override
    public int getSensor() {
        return sensor;
    }

    @Override
    public IEnvelope setSensor(int sensor) {
        if (this.sensor != sensor) {
            setActualized(true);
        }
        this.sensor = sensor;
        return this;
    }

    @Override
    public int getExtender() {
        return extender;
    }

    @Override
    public IEnvelope setExtender(int extender) {
        if (this.extender != extender) {
            setActualized(true);
        }
        this.extender = extender;
        return this;
    }

    @Override
    public Object getSourceMessage() {
        return sourceMessage;
    }

    @Override
    public IEnvelope setSourceMessage(Object o) {
        if (!o.equals(this.sourceMessage)) {
            setActualized(true);
        }
        this.sourceMessage = o;
        return this;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public IEnvelope setValue(Object value) {
        if (!value.equals(this.value)) {
            setActualized(true);
        }
        this.value = value;
        return this;
    }

    @Override
    public Object getUser() {
        return user;
    }

    @Override
    public IEnvelope setUser(Object code) {
        if (!code.equals(this.user)) {
            setActualized(true);
        }
        this.user = code;
        return this;
    }

    @Override
    public Object getOperator() {
        return operator;
    }

    @Override
    public IEnvelope setOperator(Object code) {
        if (!code.equals(this.operator)) {
            setActualized(true);
        }
        this.operator = code;
        return this;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public IEnvelope setPort(int port) {
        if (this.port != port) {
            setActualized(true);
        }
        this.port = port;
        return this;
    }
    
    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public IEnvelope setFlags(int flags) {
        // Replaces the whole bitmask, including ACTUALIZED, without marking the change.
        this.flags = flags;
        return this;
    }

    @Override
    public boolean isProcessed() {
        return (flags & FLAG_PROCESSED) != 0;
    }

    @Override
    public IEnvelope setProcessed(boolean yes) {
        // Compares the current bit with the requested state, so only a real change marks the
        // envelope; the other boolean flag setters work the same way.
        if (isProcessed() != yes)
            setActualized(true);
        if (yes)
            flags |= FLAG_PROCESSED;
        else
            flags &= ~FLAG_PROCESSED;
        return this;
    }
    
    @Override
    public boolean isGenerated() {
        return (flags & FLAG_GENERATED) != 0;
    }

    @Override
    public IEnvelope setGenerated(boolean yes) {
        if (isGenerated() != yes)
            setActualized(true);
        if (yes)
            flags |= FLAG_GENERATED;
        else
            flags &= ~FLAG_GENERATED;
        return this;
    }
   
    @Override
    public boolean isMarked() {
        return (flags & FLAG_MARKED) != 0;
    }

    @Override
    public IEnvelope setMarked(boolean yes) {
        if (isMarked() != yes)
            setActualized(true);
        if (yes)
            flags |= FLAG_MARKED;
        else
            flags &= ~FLAG_MARKED;
        return this;
    }
    
    @Override
    public boolean isBlocked() {
        return (flags & FLAG_BLOCKED) != 0;
    }

    @Override
    public IEnvelope setBlocked(boolean yes) {
        if (isBlocked() != yes)
            setActualized(true);
        if (yes)
            flags |= FLAG_BLOCKED;
        else
            flags &= ~FLAG_BLOCKED;
        return this;
    }

    @Override
    public boolean isRaw() {
        return (flags & FLAG_RAW) != 0;
    }

    @Override
    public IEnvelope setRaw(boolean yes) {
        if (isRaw() != yes)
            setActualized(true);
        if (yes)
            flags |= FLAG_RAW;
        else
            flags &= ~FLAG_RAW;
        return this;
    }
    
    
    @Override
    public boolean isEmpty() {
        // Empty means both the event code and the event type are UNDEFINED; other fields are
        // ignored.
        return event == Event.UNDEFINED && eventType == EventType.UNDEFINED;
    }
    
    @Override
    public String getPoint() {
        // Builds device[.Рn|.Пn]/section:sensor. For example, device "1234", radio extender 2,
        // section 3 and sensor -1 give "1234.Р2/3:0". A null or empty device prints 0, and the
        // extender part is left out unless extender is above zero.
        return (device != null && !device.toString().isEmpty() ? device : 0) +
                (extender  > 0 ? (isRadioExtender() ? ".Р" : ".П")+extender : "") + "/" +
                (section > 0 ? section : 0) + ":" + (sensor > 0 ? sensor : 0);
    }
    
    @Override
    public boolean isActualized() {
        return (flags & FLAG_ACTUALIZED) != 0;
    }
    
    @Override
    public IEnvelope setActualized(boolean yes) {
        // The clear mask is int arithmetic: -1 minus 0x8000 gives 0xFFFF7FFF, the same bits as
        // ~FLAG_ACTUALIZED.
        if (yes)
            flags |= FLAG_ACTUALIZED;
        else
            flags &= 0xFFFFFFFF - FLAG_ACTUALIZED;
        return this;
    }

    @Override
    public String toString() {
        // For UNKNOWN_MESSAGE events the raw source message replaces the event text, so
        // sourceMessage must be non-null in that case; value, user and operator are appended only
        // when they are non-null.
        return getPoint()+" "+
                (event == Event.UNKNOWN_MESSAGE ? sourceMessage.toString() : event.getMessage())+
                (value == null ? "" : " "+value)+
                (user == null ? "" : " "+user)+
                (operator == null ? "" : " "+operator);
    }

    @Override
    public IEnvelope signalUpdate() throws Exception {
        // Does nothing in this class and returns this.
        return this;
    }

    @Override
    public IEnvelope clone() {
        // Builds a new Envelope rather than calling super.clone, so the copy is always of this
        // exact class, and its fields share references with the original.
        Envelope e = new Envelope();
        e.id = id;
        e.time = time;
        e.receivedTime = receivedTime;
        e.eventType = eventType;
        e.event = event;
        e.device = device;
        e.section = section;
        e.sensor = sensor;
        e.extender = extender;
        e.sourceMessage = sourceMessage;
        e.value = value;
        e.user = user;
        e.operator = operator;
        e.port = port;
        e.flags = flags;
        e.deviceCondition = deviceCondition;
        e.location = location;
        return e;
    }
    
    @Override
    public int compareTo(IEnvelope o) {
        // Arguments are reversed, so newer envelopes sort first: if this was received at 10:00 and
        // o at 11:00, the result is positive and this is placed after o.
        return o.getReceivedTime().compareTo(receivedTime);
    }    

    @Override
    public boolean equals(Object env) {
        // A marked envelope on either side makes the result false, even when an envelope is
        // compared with itself. Times are compared in milliseconds. id, receivedTime, eventType,
        // port, location and every flag except MARKED are ignored.
        return (env != null && env instanceof IEnvelope && 
                !isMarked() && !((IEnvelope)env).isMarked() && 
                (((IEnvelope)env).getDevice() == null && device == null ||
                ((IEnvelope)env).getDevice() != null && ((IEnvelope)env).getDevice().equals(device)) &&
                (((IEnvelope)env).getUser() == null && user == null ||
                ((IEnvelope)env).getUser() != null && ((IEnvelope)env).getUser().equals(user)) &&
                (((IEnvelope)env).getOperator() == null && operator == null ||
                ((IEnvelope)env).getOperator() != null && ((IEnvelope)env).getOperator().equals(operator)) &&
                ((IEnvelope)env).getEvent() == event &&
                ((IEnvelope)env).getSection() == section &&
                ((IEnvelope)env).getSensor() == sensor &&
                ((IEnvelope)env).getExtender() == extender &&
                ((IEnvelope)env).getTime().getTime() == time.getTime() &&
                ((IEnvelope)env).getDeviceCondition()  == deviceCondition &&
                (((IEnvelope)env).getValue() == null && value == null ||
                ((IEnvelope)env).getValue() != null && ((IEnvelope)env).getValue().equals(value)) &&
                (((IEnvelope)env).getSourceMessage() == null && sourceMessage == null ||
                ((IEnvelope)env).getSourceMessage() != null && ((IEnvelope) env).getSourceMessage().equals(sourceMessage)));
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal envelopes get equal hashes;
        // deviceCondition is compared by equals but left out of the hash.
        int hash = 5;
        hash = 59 * hash + Objects.hashCode(this.time);
        hash = 59 * hash + Objects.hashCode(this.event);
        hash = 59 * hash + Objects.hashCode(this.device);
        hash = 59 * hash + this.section;
        hash = 59 * hash + this.sensor;
        hash = 59 * hash + this.extender;
        hash = 59 * hash + Objects.hashCode(this.sourceMessage);
        hash = 59 * hash + Objects.hashCode(this.value);
        hash = 59 * hash + Objects.hashCode(this.user);
        hash = 59 * hash + Objects.hashCode(this.operator);
        return hash;
    }
    
    /**
     * Формирование конверта из данных полученных из БД.
     * @param rs набор результатов sql-запроса
     * @return заполненный конверт
     * @throws SQLException
     */
    public Envelope construct(ResultSet rs) throws SQLException {
          // Overwrites this instance from the current row and returns it. A null time or received
          // column throws NullPointerException, and location is left unchanged.
          id = rs.getLong("id");
          time = new Date(rs.getTimestamp("time").getTime());
          receivedTime = new Date(rs.getTimestamp("received").getTime());
          // An event_type code with no constant yields a null eventType here.
          eventType = EventType.getValue(rs.getInt("event_type"));
          event = Event.getValue(rs.getInt("event"));
          device = rs.getString("id_device");
          section = rs.getInt("section");
          sensor = rs.getInt("sensor");
          extender = rs.getInt("extender");
          sourceMessage = rs.getString("source");
          value = rs.getString("value");
          user = rs.getString("user");
          operator = rs.getString("operator");
          port = rs.getInt("port");
          flags = rs.getInt("flags");
          deviceCondition = rs.getInt("device_condition");
          return this;
    }

    @Override
    public boolean isProcessedWebArm() {
        return (flags & FLAG_PROCESSED_WEBARM) != 0;
    }

    @Override
    public IEnvelope setProcessedWebArm(boolean yes) {
        if (isProcessedWebArm() != yes)
            setActualized(true);
        if (yes)
            flags |= FLAG_PROCESSED_WEBARM;
        else
            flags &= ~FLAG_PROCESSED_WEBARM;
        return this;
    }

    @Override
    public int getDeviceCondition() {
        return deviceCondition;
    }

    @Override
    public void setDeviceCondition(int condition) {
        // Unlike most setters, it does not mark the envelope as actualized and returns nothing, so
        // it cannot be chained.
        this.deviceCondition = condition;
    }

    @Override
    public boolean isRadioExtender() {
        return (flags & FLAG_RADIO) != 0;
    }

    @Override
    public IEnvelope setRadioExtender(boolean yes) {
        // Changing the radio flag does not set ACTUALIZED, although it changes how getPoint prints
        // the extender.
        if (yes)
            flags |= FLAG_RADIO;
        else
            flags &= ~FLAG_RADIO;
        return this;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public IEnvelope setLocation(Location location) {
        // Stored without a change check and without setting ACTUALIZED.
        this.location = location;
        return this;
    }
    
}
