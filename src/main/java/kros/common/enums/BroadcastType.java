/*
 * Enumerates thirteen categories, from Envelope to Parameter, with Unknown first so its ordinal is
 * zero.
 */
package kros.common.enums;

public enum BroadcastType {
    Unknown,
    Envelope,
    Device,
    Section,
    Extender,
    User,
    Responsible,
    Condition,
    Activity,
    Facility,
    Location,
    Address,
    Parameter
}
