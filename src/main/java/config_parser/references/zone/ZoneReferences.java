/*
 * Holds a lookup table from numeric zone type codes to display names, and the constructor fills it
 * with fifteen default entries.
 */
package config_parser.references.zone;

import java.util.HashMap;

/**
 * Код и наименование зоны
 */
public class ZoneReferences {
    /**
     * Keyed by zone type code; code 13 and any code outside 1 to 16 have no entry, so HashMap.get
     * returns null for them.
     */
    private HashMap<Integer, String> zonesNamesMap = new HashMap<>();

    /**
     * Returns the live map, so changes a caller makes show up in this instance.
     */
    public HashMap<Integer, String> getZonesNamesMap() {
        return zonesNamesMap;
    }

    /**
     * Replaces the whole map, including the defaults put in by the constructor; because the method
     * is final, subclasses cannot override it.
     */
    public final void setZonesNamesMap(HashMap<Integer, String> zonesNamesMap) {
        this.zonesNamesMap = zonesNamesMap;
    }

    public ZoneReferences() {
        // Code 7 means an unused zone even though it sits between the guard and fire codes; put
        // order does not matter because HashMap keeps no order.
        zonesNamesMap.put(7, "Не используется");
        zonesNamesMap.put(1, "Охранный с задержкой");
        zonesNamesMap.put(16, "Охранный с фиксированной задержкой");
        zonesNamesMap.put(2, "Охранный без задержки");
        zonesNamesMap.put(3, "Охранный без задержки, с контролем взлома");
        zonesNamesMap.put(4, "Охранный проходной");
        zonesNamesMap.put(5, "Охранный проходной, с контролем взлома");
        zonesNamesMap.put(6, "Охранный КТС");
        zonesNamesMap.put(8, "Пожарный тип 1 (дымовые извещатели )");
        zonesNamesMap.put(9, "Пожарный тип 2 (дымовые+тепловые)");
        zonesNamesMap.put(10, "Пожарный тип 3 (тепловые извещатели)");
        zonesNamesMap.put(11, "Пожарный тип 1 + контрольный сброс");
        zonesNamesMap.put(12, "Пожарный тип 2 + контрольный сброс");
        zonesNamesMap.put(14, "Патруль");
        zonesNamesMap.put(15, "Управление");
    }


}
