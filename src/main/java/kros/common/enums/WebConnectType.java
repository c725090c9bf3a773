/*
 * Names two connection kinds, Gate and WebArm, carrying no data.
 */
package kros.common.enums;

public enum WebConnectType {
    Gate, WebArm
}
