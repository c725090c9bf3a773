/*
 * Names extender kinds, each with a display label. The eight SKIP constants with empty labels
 * place URadio at ordinal 20.
 */
package kros.common.enums;

public enum ExtenderType {
    Unknown("-"),
    Ext4("Расширитель 4 ШС"),
    Ext8("Расширитель 8 ШС"),
    Ext16("Расширитель 16 ШС"),
    Radio("Расширитель реле"),
    UVS4("УВС с индикацией 4 ШС"),
    UVS8("УВС с индикацией 8 ШС"),
    UVS16("УВС с индикацией 16 ШС"),
    UVSLCD("УВС с ЖК экраном"),
    RFID("Считыватель RFID"),
    Guard("Охранный извещатель (1 ШС)"),
    Fire("Пожарный извещатель (1 ШС)"),
    /**
     * Placeholders at ordinals 12 to 19; removing any of them would move URadio away from ordinal
     * 20.
     */
    SKIP_01(""),
    SKIP_02(""),
    SKIP_03(""),
    SKIP_04(""),
    SKIP_05(""),
    SKIP_06(""),
    SKIP_07(""),
    SKIP_08(""),

    URadio("Радиоустройство");

    private final String description;


    ExtenderType(String desc) {
        this.description = desc;
    }

    /**
     * Returns the label given at construction, e.g. Unknown gives a single dash.
     */
    public String getDescription() {
        return description;
    }
}
