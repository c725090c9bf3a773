/*
 * Collects the decoded parts of one device event (event type, referenced entities, timestamp, text
 * readings, key list and location) and turns them into an envelope. makeEnvelope maps the entity
 * numbers onto envelope fields and may rewrite the type for radio-extender link events. It then
 * calls compileInfo, which joins the present text fields into the info buffer through appendInfo
 * in a fixed order. compileInfo runs at most once per instance, so the fields should be set before
 * the first makeEnvelope or compileInfo call.
 */
package kros.device.rc.pk.library.messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kros.common.interfaces.IDevice;
import kros.envelope.enums.Event;
import kros.envelope.enums.EventType;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;
import kros.envelope.primitives.Location;

/**
 * Device message.
 *
 */
public class PK4DeviceMessage {

    private Event type;

    /**
     * Stays -1 until setId is called.
     */
    private long id = -1;

    private int sourceCode;

    private PK4DeviceAliasedEntity area = null;

    private PK4DeviceAliasedEntity zone = null;

    private PK4DeviceAliasedEntity user = null;

    private PK4DeviceAliasedEntity ext = null;

    private PK4DeviceAliasedEntity ust = null;

    private PK4DeviceAliasedEntity vu = null;

    private String deviceAlias = null;

    private Date ts = null;

    private String phone = null;

    private Integer keys = null;

    private String firmware = null;

    private Integer simCard = null;

    private String ipAddr = null;

    private String balance = null;

    private String failure = null;

    private String level = null;

    private String sourceMessage = null;

    private String value = null;

    private String text = null;

    private boolean isSms = false;

    private Location location = null;

    /**
     * Accumulates the comma-separated info text and only grows, including through public
     * appendInfo calls made before or after compileInfo.
     */
    private final StringBuilder info = new StringBuilder();

    /**
     * Starts empty; compileInfo calls size on it, so it must not be set to null.
     */
    private List<PK4DeviceKeyEntity> keyList = new ArrayList<>();

    /**
     * Set at the end of compileInfo so that later calls return at once and do not append the same
     * parts twice.
     */
    private boolean compiled = false;

    public PK4DeviceMessage(Event type) {
        this.type = type;
    }

    public PK4DeviceAliasedEntity getArea() {
        return area;
    }

    /**
     * Compile message info.
     */
    public void compileInfo(Event code) {

        // Fields changed after the first compile no longer reach the info text.
        if (compiled) {
            return;
        }

        // A label is added only when the radio device reference is present, and the current type
        // chooses it; other types have no case and add nothing. A null type throws
        // NullPointerException here.
        if (null != getUst()) {
            switch (type) {
                case HACK:
                case CASE_CLOSED:
                case SABOTAGE:
                case RESTORE:
                    appendInfo("радиоустройства");
                    break;
                case CHANNEL_FAIL:
                case CHANNEL_RESTORE:
                    appendInfo("связи с радиоустройством");
                    break;
            }
        }

        // Free text is added only for the two technical sensor events; for any other type it is
        // ignored.
        if (text != null) {
            switch (type) {
                case TECH_SENSOR_MALFUNCTION:
                case TECH_SENSOR_OK:
                    if (text != null) {
                        appendInfo(text);
                    }
                    break;
            }
        }

        // Only the number is added; the alias is not used.
        if (null != getVu()) {
            appendInfo(String.valueOf(vu.getNum()));
        }

        // String fields are skipped when empty, whereas keys and simCard are added whenever
        // non-null, even when 0.
        if (null != phone && !phone.isEmpty()) {
            appendInfo(this.phone);
        }

        if (null != keys) {
            appendInfo(this.keys + "");
        }

        if (null != simCard) {
            // A SIM number of 2 is added as SIM2.
            appendInfo("SIM" + this.simCard);
        }

        if (null != ipAddr && !ipAddr.isEmpty()) {
            appendInfo(this.ipAddr);
        }

        if (null != balance && !balance.isEmpty()) {
            appendInfo(this.balance);
        }

        if (null != level && !level.isEmpty()) {
            appendInfo(this.level);
        }

        if (null != failure && !failure.isEmpty()) {
            appendInfo(this.failure);
        }

        // Aliases are joined inside brackets with commas and no spaces, and the length check skips
        // the comma before the first item, so aliases A and B give [A,B]. A null alias is written
        // as null by string concatenation.
        if (this.keyList.size() > 0) {
            String list = "[";
            for (PK4DeviceKeyEntity k : this.keyList) {
                if (list.length() > 1) {
                    list += ",";
                }
                list += k.alias;
            }
            list += "]";
            appendInfo(list);
        }

        if (null != value && !value.isEmpty()) {
            appendInfo(this.value);
        }

        // For phone 123, simCard 2 and keys with aliases A and B, and no other parts, info ends as
        // "123, SIM2, [A,B]".
        compiled = true;
    }

    /**
     * Returns null rather than an empty string when nothing was appended; makeEnvelope checks for
     * this before setting the value.
     */
    public String getInfo() {
        if (info.length() < 1) {
            return null;
        }
        return info.toString();
    }

    /**
     * Puts a comma and a space before every part except the first.
     */
    public void appendInfo(String s) {
        if (this.info.length() > 0) {
            this.info.append(", ");
        }
        this.info.append(s);
    }

    public void setArea(PK4DeviceAliasedEntity area) {
        this.area = area;
    }

    public PK4DeviceAliasedEntity getZone() {
        return zone;
    }

    public void setZone(PK4DeviceAliasedEntity zone) {
        this.zone = zone;
    }

    public PK4DeviceAliasedEntity getUser() {
        return user;
    }

    public void setUser(PK4DeviceAliasedEntity user) {
        this.user = user;
    }

    public PK4DeviceAliasedEntity getExt() {
        return ext;
    }

    public void setExt(PK4DeviceAliasedEntity ext) {
        this.ext = ext;
    }

    public String getDeviceAlias() {
        return deviceAlias;
    }

    public void setDeviceAlias(String deviceAlias) {
        this.deviceAlias = deviceAlias;
    }

    public Event getType() {
        return type;
    }

    public Date getTs() {
        return ts;
    }

    public void setTs(Date ts) {
        this.ts = ts;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getKeys() {
        return keys;
    }

    public void setKeys(Integer keys) {
        this.keys = keys;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public Integer getSimCard() {
        return simCard;
    }

    public void setSimCard(Integer simCard) {
        this.simCard = simCard;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getFailure() {
        return failure;
    }

    public void setFailure(String failure) {
        this.failure = failure;
    }

    public List<PK4DeviceKeyEntity> getKeyList() {
        return keyList;
    }

    public void setKeyList(List<PK4DeviceKeyEntity> keyList) {
        this.keyList = keyList;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "PK4DeviceMessage{" + "type=" + type + ", area=" + area + ", zone=" + zone + ", ext=" + ext + ", user=" + user + ", deviceAlias=" + deviceAlias + ", ts=" + ts + ", phone=" + phone + ", keys=" + keys + ", firmware=" + firmware + ", simCard=" + simCard + ", ipAddr=" + ipAddr + ", balance=" + balance + ", failure=" + failure + ", info=" + info + ", keyList=" + keyList + '}';
    }

    /**
     * Make envelope object.
     *
     * @param dev device the message came from, may be null
     * @param port receiving port
     * @param override event to use instead of the message type, may be null
     * @return envelope
     */
    public IEnvelope makeEnvelope(IDevice dev, int port, Event override) {

        Envelope envelope = new Envelope();

        // A non-null override replaces the stored type only for the envelope's event; if both are
        // null, the getType call on the next line throws.
        Event e = null == override ? getType() : override;

        envelope.setEvent(e).setEventType(e.getType());

        envelope.setPort(port);

        if (dev != null) {
            envelope.setDevice(dev.getNumber());
        }

        // A radio device reference takes precedence over ext for the extender field; the long
        // number is narrowed to int.
        if (null != getUst()) {
            envelope.setExtender((int) getUst().getNum());
            envelope.setRadioExtender(true);
            // The stored type is rewritten after the envelope event was set. The envelope
            // therefore keeps the original event, while compileInfo below sees CHANNEL_FAIL or
            // CHANNEL_RESTORE and adds its label. The change persists on this message.
            switch (this.type) {
                case EXTENDER_LINK_FAULT:
                    this.type = Event.CHANNEL_FAIL;
                    break;
                case EXTENDER_LINK_NORMA:
                    this.type = Event.CHANNEL_RESTORE;
                    break;
            }
        } else if (null != getExt()) {
            envelope.setExtender((int) getExt().getNum());
            envelope.setRadioExtender(false);
        }

        if (null != getZone()) {
            envelope.setSensor((int) getZone().getNum());
        }

        // Without an area, devices flagged as having no sections get section 1, but only for
        // guard-type events.
        if (null != getArea()) {
            envelope.setSection((int) getArea().getNum());
        } else if (dev != null && dev.isNoSections() && envelope.getEventType() == EventType.GUARD) {
            envelope.setSection(1);
        }

        if (null != getUser()) {
            envelope.setUser((null == getUser().getAlias()) ? (int) getUser().getNum() : getUser().getAlias());
            envelope.setUser((int) getUser().getNum());
        }

        if (null != getTs()) {
            Timestamp d = new Timestamp(getTs().getTime());
            envelope.setTime(d);
            // For location events, the received time is pulled back to the event time whenever it
            // is not earlier, so it never ends up later than the event time.
            if (this.type == Event.LOCATION && !envelope.getReceivedTime().before(envelope.getTime())) {
                envelope.setReceivedTime(envelope.getTime());
            }
        }

        compileInfo(envelope.getEvent());
        String info = getInfo();
        // Info equal to the literal text null is not stored as the value.
        if (null != info && !"null".equals(info)) {
            envelope.setValue(info);
        }

        // A location replaces any value set from info with the source and both absolute
        // coordinates to eight decimals, each followed by a hemisphere label chosen by sign; zero
        // takes the south or west label. A latitude of -33.5 prints 33.50000000 with the southern
        // label. String.format uses the default locale, which decides the decimal separator.
        if (null != getLocation()) {
            envelope.setLocation(location);
            envelope.setValue(String.format("%s %.8f %s %.8f %s",
                    location.getSource(),
                    Math.abs(location.getLatitude()),
                    location.getLatitude() > 0 ? "ГР.СЕВ.Ш." : "ГР.ЮЖ.Ш.",
                    Math.abs(location.getLongitude()),
                    location.getLongitude() > 0 ? "ГР.ВОСТ.Д." : "ГР.ЗАП.Д."
            ));
        }

        return envelope;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(int sourceCode) {
        this.sourceCode = sourceCode;
    }

    public String getSourceMessage() {
        return sourceMessage;
    }

    public void setSourceMessage(String sourceMessage) {
        this.sourceMessage = sourceMessage;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(Event type) {
        this.type = type;
    }

    public boolean isIsSms() {
        return isSms;
    }

    public void setIsSms(boolean isSms) {
        this.isSms = isSms;
    }

    public PK4DeviceAliasedEntity getUst() {
        return ust;
    }

    public void setUst(PK4DeviceAliasedEntity ust) {
        this.ust = ust;
    }

    public PK4DeviceAliasedEntity getVu() {
        return vu;
    }

    public void setVu(PK4DeviceAliasedEntity vu) {
        this.vu = vu;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
