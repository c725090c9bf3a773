/*
 * Holds one configuration key with its sub-values, stored in a map keyed by position starting at
 * 1; the INI and JSON converters read this map to produce their output.
 */
package config_parser;

import java.io.Serializable;
import java.util.HashMap;

public final class ValueDescription implements Serializable {
    private final String key;
    private HashMap<Integer, SubValue> subValues = new HashMap<>();

    public final String getKey() {
        return this.key;
    }

    /**
     * Returns the live map itself, so changes made by callers alter this description.
     */
    public final HashMap<Integer, SubValue> getSubValues() {
        return this.subValues;
    }

    public final void setSubValues(HashMap<Integer, SubValue> subValues) {
        this.subValues = subValues;
    }

    public final void addSubValue(SubValue subValue) {
        // Appends at size + 1, which assumes indices 1..n are filled; e.g. with keys 1 and 3
        // present, size is 2, so the new value replaces key 3.
        subValues.put(subValues.size() + 1, subValue);

    }

    public final void addSubValue(int index, SubValue subValue) {
        subValues.put(index, subValue);
    }

    public final String asString() {
        StringBuilder info = (new StringBuilder(this.key)).append(":");
        this.subValues.forEach((key, value) -> {
            info.append(key).append('[').append(value.toString()).append("]\n");
        });
        return info.toString();
    }

    public ValueDescription(String key) {
        this.key = key;
    }

    /**
     * Both single-value constructors place their value at index 1, matching what addSubValue
     * expects.
     */
    public ValueDescription(String key, SubValue initSubValue) {
        this.key = key;
        this.subValues.put(1, initSubValue);
    }

    public ValueDescription(String key, String value, FieldType fieldType) {
        this.key = key;
        this.subValues.put(1, new SubValue(value, fieldType));
    }
}
