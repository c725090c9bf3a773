/*
 * Holds one billing record for a certificate and watcher: its time, type and source address, plus
 * accumulated durations and event counters. Each setter that compares old and new values sets the
 * actualized bit in flags when the value changes, and isActualized reports that bit. pack writes
 * every field except id and timeid into a ByteBuffer in a fixed order. apply reads them back in
 * that same order, so the two methods must be changed together.
 */
package kros.common.tariff.primitives;

import java.io.Serializable;
import java.net.InetAddress;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;
import java.util.UUID;

import kros.common.exceptions.OutOfBufferException;
import kros.common.tariff.interfaces.IBilling;
import kros.common.toolbox.ByteBuffer;

public class Billing implements Serializable, Comparable, IBilling  {
    
    /**
     * The bit lives inside flags, which pack and apply carry whole, so the modification mark
     * travels with a serialized record.
     */
    private static final int FLAG_ACTUALIZED = 0x0001;

    /**
     * -1 means no id assigned; compareTo treats another record with id -1 specially.
     */
    protected long id = -1;
    /**
     * Starts at epoch zero rather than null, so the equals call in setTime has a non-null receiver
     * on the first call.
     */
    protected Timestamp time = new Timestamp(0);
    protected BillingType type = BillingType.ALL;
    
    protected long certID = -1;
    protected long watcherID = -1;
    protected InetAddress address = null;
    protected int flags = 0;
    protected UUID certUUID = null;
    protected UUID watcherUUID = null;

    /**
     * Durations are held in milliseconds but packed as whole seconds, so 2500 ms packs as 2 and
     * comes back from apply as 2000.
     */
    protected long timeOnline = 0;
    protected long timeArmed = 0;
    protected long timeGuard = 0;
    
    protected long countOnline = 0;
    protected long countArmed = 0;
    protected long countGuard = 0;
    protected long countArms = 0;
    protected long countDisarms = 0;
     
    
    protected UUID timeid = null;

    
    
    /**
     * Получить признак модификации счета (требуется хранение, передача в хранилище и т.п.)
     * @return 
     */
    @Override
    public boolean isActualized() {
        return (flags & FLAG_ACTUALIZED) != 0;
    }
    
    
    /**
     * Задать признак модификации счета (требуется хранение, передача в хранилище и т.п.)
     * @param yes
     * @return = this
     */
    @Override
    public IBilling setActualized(boolean yes) {
        // Only the actualized bit is touched; any other bits in flags keep their values.
        if (yes) flags |= FLAG_ACTUALIZED;
        else flags &= ~FLAG_ACTUALIZED;
        return this;
    }
    
    
    /**
     * Уведомление об обновлении
     * @return = this
     */
    @Override
    public IBilling signalUpdate() throws SQLException {
        if (isActualized()) {
        }
        return this;
    }

    
    @Override
    public int compareTo(Object o) {
        // A null or non-IBilling argument sorts this record after it (100). Another record with id
        // -1 sorts this one before it (-100). Otherwise the id difference decides, for example ids
        // 5 and 3 give 2.
        if ((o == null) || !(o instanceof IBilling)) return 100;
        if (((IBilling)o).getId() == -1) return -100;
        return (int)(id - ((IBilling)o).getId());
    }
   
    
    
    /**
     * ID биллинга
     * @return 
     */
    @Override
    public long getId() {
        return id;
    }

    
    /**
     * Задать ID рассчета
     * @param id
     * @return = this
     */
    @Override
    public IBilling setId(long id) {
        if (this.id != id) setActualized(true);
        this.id = id;
        return this;
    }
    
    
    /**
     * Получить тип счета
     * @return 
     */
    @Override
    public BillingType getType() {
        return type;
    }

    
    /**
     * Задать тип счета
     * @param type
     * @return = this
     */
    @Override
    public IBilling setType(BillingType type) {
        if (this.type != type) setActualized(true);
        this.type = type;
        return this;
    }
    
    
    /**
     * Получить время счета
     * @return 
     */
    @Override
    public Timestamp getTime() {
        return time;
    }

    
    /**
     * Задать время счета
     * @param time
     * @return = this
     */
    @Override
    public IBilling setTime(Timestamp time) {
        // Uses equals because equal Timestamps can be distinct objects; a reference check would
        // mark unchanged times as modified.
        if (!this.time.equals(time)) setActualized(true);
        this.time = time;
        return this;
    }
    
    
    /**
     * Сериализация
     * @return 
     */
    public ByteBuffer pack() {
        // The time goes out as seconds and the type as its enum ordinal. The address is written as
        // its textual host address, and each UUID as its string form, with an empty string
        // standing for null.
        ByteBuffer packet = new ByteBuffer()
                .putDWord(time.getTime()/1000)
                .putWord(type.ordinal())
                .putDWord(certID)
                .putDWord(watcherID)
                .putString((address == null) ? "" : address.getHostAddress())
                .putWord(flags)
                .putDWord(timeOnline / 1000)
                .putDWord(timeArmed / 1000)
                .putDWord(timeGuard / 1000)
                .putDWord(countOnline)
                .putDWord(countArmed)
                .putDWord(countGuard)
                .putString((certUUID == null) ? "" : certUUID.toString())
                .putString((watcherUUID == null) ? "" : watcherUUID.toString())
                .putDWord(countArms)
                .putDWord(countDisarms)
                ;
       return packet.createMarked();    
    }
    
    
    /**
     * A read that fails partway with OutOfBufferException still overwrites the fields read before
     * the failure. It returns the partly filled record, and the finally block still runs.
     */
    public IBilling apply(ByteBuffer packet) {
        try {
            packet.mark();
            time = new Timestamp(packet.getDWord()*1000);
            // The ordinal is mapped back through values(), so BillingType constants must keep the
            // same order on the writing and reading sides.
            type = BillingType.values()[packet.getWord()];
            certID = packet.getDWord();
            watcherID = packet.getDWord();
            String addr = packet.getString();
            // пустая строка означает отсутствие адреса
            try { address = addr.isEmpty() ? null : InetAddress.getByName(addr); } catch (Exception ex) { address = null; }
            flags = packet.getWord();
            // Multiplying by 1000 turns the packed seconds back into milliseconds.
            timeOnline = 1000*packet.getDWord();
            timeArmed = 1000*packet.getDWord();
            timeGuard = 1000*packet.getDWord();
            countOnline = packet.getDWord();
            countArmed = packet.getDWord();
            countGuard = packet.getDWord();
            String uu = packet.getString();
            // An empty string maps back to null, mirroring pack.
            certUUID = uu.isEmpty() ? null : UUID.fromString(uu);
            uu = packet.getString();
            watcherUUID = uu.isEmpty() ? null : UUID.fromString(uu);
            countArms = packet.getDWord();
            countDisarms = packet.getDWord();
        }  catch (OutOfBufferException e) {
            return this;
        }  finally {
            packet.release();
            // Runs on success and after a short read, so any apply marks the record as modified
            // even when nothing new was read.
            setActualized(true);
        }
        return this;
    }

    
    /**
     * Получить id ватчера, по которому выпущен счет
     * @return 
     */
    @Override
    public long getWatcherId() {
        return watcherID;
    }
    
    
    /**
     * Задать id ватчера, по которому выпущен счет
     * @param id
     * @return = this
     */
    @Override
    public IBilling setWatcherId(long id) {
        if (watcherID != id) setActualized(true);
        watcherID = id;
        return this;
    }


    @Override
    public long getCertID() {
        return certID;
    }

    @Override
    public IBilling setCertID(long certID) {
        if (this.certID != certID) setActualized(true);
        this.certID = certID;
        return this;
    }

    @Override
    public InetAddress getAddress() {
        return address;
    }

    @Override
    public IBilling setAddress(InetAddress address) {
        // Objects.equals compares null addresses without throwing; setting null over null does not
        // mark a change.
        if (!Objects.equals(this.address, address)) setActualized(true);
        this.address = address;
        return this;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public IBilling setFlags(int flags) {
        // The assignment runs after the check and replaces the whole word, so the stored flags end
        // up exactly equal to the argument, including the actualized bit. For example, setFlags(0)
        // over 1 leaves flags at 0.
        if (this.flags != flags) setActualized(true);
        this.flags = flags;
        return this;
    }

    @Override
    public long getTimeOnline() {
        return timeOnline;
    }

    @Override
    public IBilling setTimeOnline(long timeOnline) {
        if (this.timeOnline != timeOnline) setActualized(true);
        this.timeOnline = timeOnline;
        return this;
    }

    @Override
    public long getTimeArmed() {
        return timeArmed;
    }
 
    @Override
    public IBilling setTimeArmed(long timeArmed) {
        if (this.timeArmed != timeArmed) setActualized(true);
        this.timeArmed = timeArmed;
        return this;
    }

    @Override
    public long getTimeGuard() {
        return timeGuard;
    }

    @Override
    public IBilling setTimeGuard(long timeGuard) {
        if (this.timeGuard != timeGuard) setActualized(true);
        this.timeGuard = timeGuard;
        return this;
    }

    @Override
    public long getCountOnline() {
        return countOnline;
    }

    @Override
    public IBilling setCountOnline(long countOnline) {
        if (this.countOnline != countOnline) setActualized(true);
        this.countOnline = countOnline;
        return this;
    }

    @Override
    public long getCountArmed() {
        return countArmed;
    }

    @Override
    public IBilling setCountArmed(long countArmed) {
        if (this.countArmed != countArmed) setActualized(true);
        this.countArmed = countArmed;
        return this;
    }

    @Override
    public long getCountGuard() {
        return countGuard;
    }

    @Override
    public IBilling setCountGuard(long countGuard) {
        if (this.countGuard != countGuard) setActualized(true);
        this.countGuard = countGuard;
        return this;
    }

    @Override
    public UUID getCertUUID() {
        return certUUID;
    }

    @Override
    public IBilling setCertUUID(UUID uuid) {
        // Unlike most setters here, this one assigns without comparing and leaves the actualized
        // bit as it was.
        certUUID = uuid;
        return this;
    }

    
    @Override
    public UUID getWatcherUUID() {
        return watcherUUID;
    }

    
    @Override
    public IBilling setWatcherUUID(UUID uuid) {
        // Like setCertUUID, this assigns without comparing and leaves the actualized bit
        // unchanged.
        watcherUUID = uuid;
        return this;
    }

    
    @Override
    public long getCountArms() {
        return countArms;
    }

    @Override
    public IBilling setCountArms(long c) {
        // These counters sit last in the packed layout, after both UUID strings.
        if (this.countArms != c) setActualized(true);
        this.countArms = c;
        return this;
    }

    @Override
    public long getCountDisarms() {
        return countDisarms;
    }

    @Override
    public IBilling setCountDisarms(long c) {
        if (this.countDisarms != c) setActualized(true);
        this.countDisarms = c;
        return this;
    }

}
