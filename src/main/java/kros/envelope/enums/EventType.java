/*
 * Enumerates the event categories that equipment can report. Each constant carries a numeric code,
 * a description, a text colour and a background colour. getValue maps a code back to its constant.
 * toMap and toMapList export the constants as maps with the colours written as hex strings.
 */
package kros.envelope.enums;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * События которые могут передавать оборудование
 */
public enum EventType {
    
    /**
     * Codes are unique but neither ordered nor contiguous, so 3, 5, 7 and 9 have no constant; the
     * third argument is stored as the text colour and the fourth as the background colour.
     */
    UNDEFINED (0, "Неопределен", new Color(94, 125, 224), new Color(255, 255, 255)),
    ALARM (2, "Тревога", new Color(255, 255, 255), new Color(224, 103, 94)),
    ATTENTION (10, "Внимание", new Color(255, 255, 255), new Color(224, 153, 94)),
    SABOTAGE (11, "Саботаж", new Color(255, 255, 255), new Color(224, 103, 94)),
    FAULT (6, "Неисправность", new Color(255, 255, 255), new Color(224, 153, 94)),
    GUARD (4, "Взятие/Снятие", new Color(255, 255, 255), new Color(78, 160, 62)),
    CONTROL (1, "Управление", new Color(94, 125, 224), new Color(255, 255, 255)),
    POWER (12, "Питание", new Color(94, 125, 224), new Color(255, 255, 255)),
    LINK (13, "Связь", new Color(94, 125, 224), new Color(255, 255, 255)),
    INFO (8, "Информация", new Color(94, 125, 224), new Color(255, 255, 255)),
    TEST (14, "Тестовая информация", new Color(0, 0, 255), new Color(255, 255, 255));
    
    private final int code;
    private final Color color;
    private final Color bgColor;
    private final String description;

    EventType(int newCode, String newDescription, Color newColor, Color newBgColor) {
        code = newCode;
        description = newDescription;
        color = newColor;
        bgColor = newBgColor;
    }
    
    public int getCode() {
        return code;
    }
    
    public Color getColor() {
        return color;
    }

    public Color getBgColor() {
        return bgColor;
    }
        
    /**
     * Linear scan over all constants; it returns null for any code without a constant, for example
     * 3, so callers must handle null.
     */
    public static EventType getValue(int code) {
        for (EventType m : EventType.values()) {
            if (m.getCode() == code) {
                return m;
            }
        }
        return null;
    }
    
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", this.name());
        map.put("code", code);
        map.put("description", description);
        // Masking removes the alpha byte: for the colour (224, 103, 94), getRGB gives 0xFFE0675E,
        // which becomes "e0675e" as six lower-case hex digits.
        map.put("color", String.format("%06x", color.getRGB() & 0x00FFFFFF));
        map.put("bgColor", String.format("%06x", bgColor.getRGB() & 0x00FFFFFF));
        return map;
    }
    
    /**
     * Builds a fresh list of maps in declaration order, one map per constant.
     */
    public static List<Map<String, Object>> toMapList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (EventType e: values()) {
            list.add(e.toMap());
        }
        return list;
    }    
    
    @Override
    public String toString() {
        // Prints code and name together, for example "2:ALARM".
        return ""+code+":"+this.name();
    }
}
