package kros.common.tariff.primitives;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import kros.common.exceptions.OutOfBufferException;
import kros.common.toolbox.AtomTime;
import kros.common.toolbox.ByteBuffer;

/**
 * Company requisites, address and phones, with binary pack and apply methods that share one field
 * order.
 */
public class CompanyInfo {
    
    
    public CompanyInfo() {
        
    }

    
    protected long watcherID = -1;
    protected String name = "";
    protected String fullName = "";
    protected String chiefName = "";
    protected String buchName = "";
    protected CompanyAddress address = new CompanyAddress();
    protected String inn = "";
    protected String kpp = "";
    protected String okpo = "";
    protected String ogrn = "";
    protected String remark = "";
    
    protected String account = "";
    protected String bik =  "";
    
    protected int flags = 0;
    /**
     * Defaults to the JVM time zone at construction time.
     */
    protected String timezone = TimeZone.getDefault().getID();
    
    protected String email = "";
    protected List<CompanyPhone> phones = new ArrayList<CompanyPhone>();
    protected Date updated = AtomTime.currentTime();
    
    /**
     * Stays null until pack or apply assigns a value.
     */
    protected UUID uuid = null;
    


    /**
     * Получить краткое название
     * @return 
     */
    public String getName() {
        return name;
    }

    /**
     * Задать краткое название
     * @param name краткое название
     */
    public void setName(String name) {
        this.name = name;
    }

    
    /**
     * Получить полное название
     * @return 
     */
    public String getFullName() {
        return fullName;
    }

    
    /**
     * Задать полное название
     * @param fullName полное название
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    
    /**
     * Получить ФИО директора
     * @return 
     */
    public String getChiefName() {
        return chiefName;
    }

    
    /**
     * Задать ФИО директора
     * @param chiefName ФИО
     */
    public void setChiefName(String chiefName) {
        this.chiefName = chiefName;
    }

    
    /**
     * Получить ФИО гл. бухгалтера
     * @return 
     */
    public String getBuchName() {
        return buchName;
    }

    
    /**
     * Задать ФИО гл. бухгалтера
     * @param buchName ФИО
     */
    public void setBuchName(String buchName) {
        this.buchName = buchName;
    }

    
    /**
     * Получить адрес
     * @return 
     */
    public CompanyAddress getAddress() {
        return address;
    }

    /**
     * Задать адрес
     * @param address адрес
     */
    public void setAddress(CompanyAddress address) {
        this.address = address;
    }

    /**
     * Получить ИНН
     * @return 
     */
    public String getInn() {
        return inn;
    }

    /**
     * Задать ИНН
     * @param inn ИНН
     */
    public void setInn(String inn) {
        this.inn = inn;
    }

    /**
     * Получить КПП
     * @return 
     */
    public String getKpp() {
        return kpp;
    }

    /**
     * Задать КПП
     * @param kpp КПП
     */
    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    /**
     * Получить ОКПО
     * @return 
     */
    public String getOkpo() {
        return okpo;
    }

    /**
     * Задать ОКПО
     * @param okpo ОКПО
     */
    public void setOkpo(String okpo) {
        this.okpo = okpo;
    }

    /**
     * Получить ОГРН
     * @return 
     */
    public String getOgrn() {
        return ogrn;
    }

    /**
     * Задать ОГРН
     * @param ogrn ОГРН
     */
    public void setOgrn(String ogrn) {
        this.ogrn = ogrn;
    }

    /**
     * Получить примечание
     * @return 
     */
    public String getRemark() {
        return remark;
    }

    /**
     * Задать примечание
     * @param remark примечание
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    
    /**
     * Получить р/с
     * @return 
     */
    public String getAccount() {
        return account;
    }

    /**
     * Задать р/с
     * @param account p/с
     */
    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Получить БИК банка
     * @return 
     */
    public String getBik() {
        return bik;
    }

    /**
     * Задать БИК банка
     * @param bik БИК банка
     */
    public void setBik(String bik) {
        this.bik = bik;
    }


    /**
     * Получить набор флагов объекта
     * @return 
     */
    public int getFlags() {
        return flags;
    }

    
    /**
     * Задать набор флагов объекта
     * @param flags набор флагов объекта
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    
    
    /**
     * Получить часовой пояс, по которому хранятся часы обновления
     * @return 
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     * Задать часовой пояс, по которому хранятся часы обновления
     * @param timezone часовой пояс, по которому хранятся часы обновления
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }


    /**
     * e-mail
     * @return 
     */
    public String getEmail() {
        return email;
    }

    /**
     * e-mail
     * @param email e-mail
     */
    public void setEmail(String email) {
        this.email = email;
    }

    
    /**
     * Получить активные телефоны
     * @return 
     */
    public List<CompanyPhone> getPhones() {
        // Returns the live list, so changes made by the caller alter this object and what pack
        // writes.
        return phones;
    }

   
    /**
     * Задать активные телефоны
     * @param phones активные телефоны
     */
    public void setPhones(List<CompanyPhone> phones) {
        this.phones = phones;
    }

    
    /**
     * Получить время обновления (по таймзоне)
     * @return 
     */
    public Date getUpdated() {
        return updated;
    }

    /**
     * Задать время обновления (по таймзоне)
     * @param updated время обновления (по таймзоне)
     */
    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    /**
     * UUID объекта
     * @return 
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * UUID объекта
     * @param uuid UUID объекта
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Get ID Watcher's
     * @return 
     */
    public long getWatcherID() {
        return watcherID;
    }

   
    /**
     * Set ID Watcher's
     * @param idWatcher
     */
    public void setWatcherID(long idWatcher) {
        this.watcherID = idWatcher;
    }

    
    /**
     * Сериализация
     * @param tz
     * @return 
     */
    public ByteBuffer pack(TimeZone tz) {
        ByteBuffer packet = new ByteBuffer().
                putDWord(watcherID).
                putString(name).
                putString(fullName).
                putString(chiefName).
                putString(buchName).
                append(address.pack(tz)).
                putString(inn).
                putString(kpp).
                putString(okpo).
                putString(ogrn).
                putString(remark).
                putString(account).
                putString(bik).
                putWord(flags).
                putString(timezone).
                putString(email);
        // The count comes before the phones so that apply knows how many entries follow.
        packet.putWord(phones.size());
        for (CompanyPhone p: phones) {
            packet.append(p.pack(tz));
        }
        // The uuid is created on the first pack and then kept, so later packs of the same object
        // send the same value.
        if (uuid == null) uuid = UUID.randomUUID();
        // When tz is given, the update time is written shifted to that zone; when tz is null, it
        // is written as stored.
        packet.putLong(((tz != null) ? AtomTime.toLocal(tz, updated) : updated).getTime()).
                putString(uuid.toString());
        return packet.createMarked();
    }
    
    
    /**
     * Проверить на вхождение
     * @param p
     * @return 
     */
    private CompanyPhone contains(CompanyPhone p) {
        // Returns the first phone with the same normalized number, or null when there is none.
        String s = p.getNormalized();
        for (CompanyPhone x: phones) {
            if (s.equals(x.getNormalized())) return x;
        }
        return null;
    }
    
    
    /**
     * Запись данных
     * @param packet
     * @return = this
     */
    public CompanyInfo apply(ByteBuffer packet) {
        // Fields are read in exactly the order pack writes them, so any change to one side must be
        // mirrored in the other.
        try {
            packet.mark();
            watcherID = packet.getDWord();
            name = packet.getString();
            fullName = packet.getString();
            chiefName = packet.getString();
            buchName = packet.getString();
            address.apply(packet);
            inn = packet.getString();
            kpp = packet.getString();
            okpo = packet.getString();
            ogrn = packet.getString();
            remark = packet.getString();
            account = packet.getString();
            bik = packet.getString();
            flags = packet.getWord();
            timezone = packet.getString();
            email = packet.getString();
            // Phones are merged, not replaced. Every current phone starts as a removal candidate,
            // and each incoming phone either claims a match or is appended. Keeping the candidates
            // in a separate list lets phones change inside the loop.
            List<Object> toDelete = new ArrayList<Object>();
            toDelete.addAll(phones);
            int count = packet.getWord();
            for (int i=0; i<count; i++) {
                CompanyPhone p = new CompanyPhone().apply(packet);
                // Matching is by normalized number, so an existing entry keeps its identity and
                // only its comment is updated. If the packet repeats a number, the second copy
                // matches the first one and only the last comment survives.
                CompanyPhone x = contains(p);
                if (x != null) {
                    toDelete.remove(x);
                    x.setComment(p.getComment());
                } else phones.add(p);
            }
            // Every phone that no incoming phone matched is dropped here.
            for (Object x: toDelete) phones.remove(x);
            updated = new Date(packet.getLong());
            uuid = UUID.fromString(packet.getString());
        }  catch (OutOfBufferException e) {
            // If the buffer runs out, the fields read so far keep their new values and the rest
            // keep their old ones; the exception is not passed on.
            return this;
        }  finally {
            // This runs both on success and on a short read, pairing the mark set at the start.
            packet.release();
        }
        return this;
    }

}
