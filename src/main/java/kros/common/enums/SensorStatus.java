/*
 * Seven sensor states, beginning with UNUSED at ordinal zero and ending with FAULT.
 */
package kros.common.enums;

public enum SensorStatus {

    UNUSED,
    NORMA,
    ATTENTION,
    ALERT,
    BREAK,
    UNLOCK,
    FAULT

}
