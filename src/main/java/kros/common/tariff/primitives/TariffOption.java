/*
 * Holds one tariff option and converts it to and from a ByteBuffer record. The option has a
 * numeric id, a name, driver names, a description, a cost, a bit set of flags and a free-form
 * parameter. pack writes id, name, comma-joined drivers, cost, flags and parameter in that order,
 * and apply reads them back in the same order, so the two must change together. Description and
 * timeid are not part of the record. Setters return this for chaining, and equality and hashing
 * use only the id.
 */
package kros.common.tariff.primitives;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kros.common.exceptions.OutOfBufferException;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.toolbox.ByteBuffer;

public class TariffOption implements ITariffOption, Serializable {

    /**
     * Each constant is a distinct bit in flags, and each setter sets or clears only its own bit;
     * for example, flags 0b0101 after setTestAllowed(true) becomes 0b0111.
     */
    private static final int FLAG_ACTUALIZED = 0b0000000001;
    private static final int FLAG_TEST_ALLOWED = 0b0000000010;
    private static final int FLAG_GATE_ALLOWED = 0b0000000100;
    private static final int FLAG_KURS_CUSTOMER_AVAILABLE = 0b0000001000;

    protected long id = -1;
    protected String name = "";
    protected List<String> drivers = new ArrayList<>();
    protected String description = "";
    protected Double cost = 0D;
    /**
     * A new option starts with only the actualized bit set.
     */
    protected int flags = FLAG_ACTUALIZED;
    protected String parameter = "";
    protected UUID timeid = null;

    public TariffOption() {
    }

    @Override
    public ITariffOption setActualized(boolean yes) {
        if (yes) {
            flags = flags | FLAG_ACTUALIZED;
        } else {
            flags = flags & ~FLAG_ACTUALIZED;
        }
        return this;
    }

    @Override
    public boolean  isActualized() {
        return (flags & FLAG_ACTUALIZED) != 0;
    }

    @Override
    public ITariffOption setTestAllowed(boolean yes) {
        if (yes) {
            flags = flags | FLAG_TEST_ALLOWED;
        } else {
            flags = flags & ~FLAG_TEST_ALLOWED;
        }
        return this;
    }

    @Override
    public boolean isTestAllowed() {
        return (flags & FLAG_TEST_ALLOWED) != 0;
    }

    @Override
    public ITariffOption setKursCustomerAvailable(boolean yes) {
        if (yes) {
            flags = flags | FLAG_KURS_CUSTOMER_AVAILABLE;
        } else {
            flags = flags & ~FLAG_KURS_CUSTOMER_AVAILABLE;
        }
        return this;
    }

    @Override
    public boolean isKursCustomerAvailable() {
        return (flags & FLAG_KURS_CUSTOMER_AVAILABLE) != 0;
    }

    @Override
    public ITariffOption setGateAllowed(boolean yes) {
        if (yes) {
            flags = flags | FLAG_GATE_ALLOWED;
        } else {
            flags = flags & ~FLAG_GATE_ALLOWED;
        }
        return this;
    }

    @Override
    public boolean isGateAllowed() {
        return (flags & FLAG_GATE_ALLOWED) != 0;
    }

    @Override
    public ITariffOption signalUpdate() throws Exception {
        if (isActualized()) {
        }
        return this;
    }

    /**
     * Cost is unboxed with floatValue, so it must be non-null here. It is also narrowed to float,
     * so a cost of 0.1 comes back from apply as 0.10000000149011612.
     */
    public ByteBuffer pack() {
        // A null parameter is replaced by the empty string in the field itself, so pack changes
        // the object as well as writing it.
        if (parameter == null) {
            parameter = "";
        }
        // Drivers travel as one comma-joined string, for example [A, B] becomes "A,B". A driver
        // name that contains a comma therefore comes back from apply as two names.
        ByteBuffer packet = new ByteBuffer()
            .putDWord(id)
            .putString(name)
            .putString(String.join(",", drivers))
            .putFloat(cost.floatValue())
            .putWord(flags)
            .putString(parameter);
        return packet.createMarked();
    }

    /**
     * If the buffer runs out, OutOfBufferException is swallowed. Fields read before that point
     * hold the new values, the rest keep their old ones, and this is still returned.
     */
    public ITariffOption apply(ByteBuffer packet) {
        try {
            packet.mark();
            id = packet.getDWord();
            name = packet.getString();
            // Names are trimmed and blanks are dropped, so " A, ,B" yields [A, B] and an empty
            // string yields an empty list.
            drivers.clear();
            for (String s : packet.getString().split(",")) {
                if (!s.trim().isEmpty()) {
                    drivers.add(s.trim());
                }
            }
            cost = (double) packet.getFloat();
            flags = packet.getWord();
            parameter = packet.getString();
        } catch (OutOfBufferException e) {
        } finally {
            if (parameter == null) {
                parameter = "";
            }
            // Runs on every path, pairing with the mark call at the start of the method.
            packet.release();
        }
        return this;
    }

    @Override
    public String toString() {
        // For example, name Base, parameter x and drivers [A, B] give "Base (x) [A, B]"; a null or
        // empty parameter adds nothing.
        String str = name + ((parameter != null && !parameter.isEmpty()) ? " (" + parameter + ")" : "");
        if (!drivers.isEmpty()) {
            str += " [" + String.join(", ", drivers) + "]";
        }
        return str;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public ITariffOption setId(long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ITariffOption setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public List<String> getDrivers() {
        // Returns the live list, so a caller's changes alter this option and what pack writes.
        return drivers;
    }

    @Override
    public Double getCost() {
        return cost;
    }

    @Override
    public ITariffOption setCost(Double cost) {
        this.cost = cost;
        return this;
    }

    @Override
    public boolean equals(Object t) {
        // Any ITariffOption with the same id counts as equal, so two options that never had setId
        // called are equal through the shared default of -1.
        return t instanceof ITariffOption && ((ITariffOption) t).getId() == id;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Folds the 64-bit id into an int: id 5 gives 41*3+5 = 128, and id -1 gives 123 because
        // its two halves cancel to 0.
        hash = 41 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ITariffOption setDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public String getParameter() {
        return parameter;
    }

    @Override
    public ITariffOption setParameter(String parameter) {
        this.parameter = parameter;
        return this;
    }

}
