/*
 * Ties each of five actions to an envelope Event that is fixed at construction, so Unknown yields
 * UNKNOWN_MESSAGE and Arm yields AREA_ARMED.
 */
package kros.common.enums;

import kros.envelope.enums.Event;

public enum CsdAction {
    Unknown(Event.UNKNOWN_MESSAGE),
    Alarm(Event.ALARM),
    Arm(Event.AREA_ARMED),
    Disarm(Event.AREA_DISARMED),
    Standby(Event.STANDBY);

    private final Event event;

    CsdAction(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
