/*
 * Holds one string tagged with a FieldType. For IP_ADDR and INET_ADDR values, the constructor
 * turns commas into dots before storing the string. toString appends the type in brackets.
 */
package config_parser;

public class SubValue {
    private final String value;
    private final FieldType fieldType;

    public final String getValue() {
        return value;
    }

    public final String removeEndSpace() {
        return this.value.trim();
    }

    @Override
    public String toString() {
        return value + '[' + this.fieldType + ']';
    }

    public final FieldType getFieldType() {
        return this.fieldType;
    }

    public SubValue(String value, FieldType fieldType) {
        this.fieldType = fieldType;
        if (fieldType.equals(FieldType.IP_ADDR) || fieldType.equals(FieldType.INET_ADDR)) {
            value = value.replace(",", ".");
        }
        this.value = value;
    }
}
