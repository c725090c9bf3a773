/*
 * A guard state with a fifth value, Partial, in addition to the four values the alarm and fault
 * enums also have.
 */
package kros.common.enums;

public enum GuardStatus {
    Guard,
    NotGuard,
    Unknown,
    NonApplicable,
    Partial
}
