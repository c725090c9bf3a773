/*
 * Lists the value kinds a sub-value can carry, each with a readable label; JSON conversion writes
 * and reads them back by constant name.
 */
package config_parser;

public enum FieldType {
    TEXT("Строка"), INT("Целое число"), SINGLE_ID("Идентификатор элемента списка"), MULTIPLY_ID("Идентификаторы элементов списка"), BOOLEAN("Флаг"), IP_ADDR("IP-адрес"), HEX("Шестнадцатеричное число"), INET_ADDR("DNS или IP адрес");

    private final String description;

    public final String getDescription() {
        return description;
    }

    FieldType(String description){
        this.description = description;
    }
}
