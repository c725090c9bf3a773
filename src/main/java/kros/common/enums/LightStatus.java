/*
 * Severity levels Norma, Warning and Critical in rising order, with Unknown at ordinal zero.
 */
package kros.common.enums;

public enum LightStatus {
    Unknown,
    Norma,
    Warning,
    Critical
}
