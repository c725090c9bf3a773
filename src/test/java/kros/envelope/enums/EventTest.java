package kros.envelope.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kros.common.toolbox.ESOP;

/**
 * Коды событий: каждый код, который ESOP.fromEsop выдает для сообщения ПК5, известен Event,
 * и правила кодов, на которые опираются ESOP, Surgard и EventProcessor.
 */
public class EventTest {

    @Test
    public void everyCodeFromEsopHasAnEvent() {
        Set<Integer> codes = new HashSet<>();
        // Covers every 16-bit code with each of the four statuses. The set drops repeats.
        for (int code = 0; code <= 0xFFFF; code++) {
            for (int status = 0; status < 4; status++) {
                codes.add(ESOP.fromEsop(code, status));
            }
        }
        for (int c : codes) {
            assertNotNull("ESOP code " + c, Event.getValue(c));
        }
        // неизвестный код ПК5 - это UNKNOWN_MESSAGE, его проверяет PK5DeviceMessageParser
        assertEquals(Event.UNKNOWN_MESSAGE, Event.getValue(ESOP.fromEsop(0xFFFE, 0)));
        // 1025 maps to AREA_ARMED and 1024 to AREA_DISARMED.
        assertEquals(Event.AREA_ARMED, Event.getValue(ESOP.fromEsop(1025, 0)));
        assertEquals(Event.AREA_DISARMED, Event.getValue(ESOP.fromEsop(1024, 0)));
        // An unknown code gives null, not UNKNOWN_MESSAGE.
        assertNull(Event.getValue(99999));
    }

    @Test
    public void codesAreUniqueAndContactIdFollowsCode() {
        Set<Integer> codes = new HashSet<>();
        for (Event e : Event.values()) {
            assertTrue("duplicate code " + e, codes.add(e.getCode()));
            assertTrue(e + " 16 bit", e.getCode() >= 0 && e.getCode() <= 0xFFFF);
            // Every event has a letter plus three digits, even when its code lies outside
            // 10000..29999.
            assertTrue(e + " contactId " + e.getContactId(), e.getContactId().matches("[ER]\\d{3}"));
            // 1xxxx - E + Contact-ID, 2xxxx - R + Contact-ID, как их выдает ESOP
            if (e.getCode() >= 10000 && e.getCode() < 30000) {
                // For example, 20401 gives "R401" and 10602 gives "E602": code % 1000, padded to
                // three digits.
                assertEquals(e.toString(), (e.getCode() < 20000 ? "E" : "R") + String.format("%03d", e.getCode() % 1000),
                        e.getContactId());
            }
            // событие взятия/снятия обязано быть взятием или снятием: иначе EventProcessor снимает раздел
            if (e.getType() == EventType.GUARD) {
                assertTrue(e.toString(), e.isArm() != e.isDisarm());
            } else {
                assertTrue(e.toString(), !e.isArm() && !e.isDisarm());
            }
        }
    }
}
