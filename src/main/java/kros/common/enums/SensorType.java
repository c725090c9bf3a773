/*
 * Lists the alarm sensor (zone) types, each with a fixed Russian label that getDescription returns
 * for display. Reordering the constants changes ordinal() and compareTo results.
 */
package kros.common.enums;

public enum SensorType {
    TYPE_UNKNOWN("-"),
    TYPE_ENTRANCE("Охранный с задержкой"),
    TYPE_SECURITY("Охранный, без задержки"),
    TYPE_SECURITY_BR("Охранный, без задержки, с контролем взлома корпуса"),
    TYPE_PASS("Охранный, проходной"),
    TYPE_PASS_BR("Охранный проходной, с контролем взлома корпуса"),
    TYPE_KTS("КТС"),
    TYPE_NOT_DEF("Исключён"),
    TYPE_FIRE_T1("Пожарный, тип 1"),
    TYPE_FIRE_T2("Пожарный, тип 2"),
    TYPE_FIRE_T3("Пожарный, тип 3"),
    TYPE_FIRE_T1_CR("Пожарный, тип 1, с контрольным сбросом"),
    TYPE_FIRE_T2_CR("Пожарный, тип 2, с контрольным сбросом"),
    TYPE_SKIP("Не используется"),
    TYPE_PATRUL("Контроль наряда"),
    TYPE_CONTROL("Управление"),
    TYPE_ENTRANCE_FIX("Охранный, с фиксированной задержкой"),
    TYPE_WATER("Утечка воды"),
    TYPE_GAS("Утечка газа"),
    /**
     * Has the same "-" label as TYPE_UNKNOWN, so a description alone cannot tell the two constants
     * apart.
     */
    TYPE_RESERVED("-"),
    /**
     * Separate from TYPE_UNKNOWN, with its own "undefined" label instead of "-".
     */
    UNKNOWN("Неопределен");

    private final String description;

    SensorType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
