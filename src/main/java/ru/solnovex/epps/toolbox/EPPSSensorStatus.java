/*
 * Declares seven constants, and their declaration order fixes each constant's ordinal.
 */
package ru.solnovex.epps.toolbox;

/** Состояние шлейфа охранной сигнализации */
public enum EPPSSensorStatus {
        UNUSED,
        NORMA,
        ATTENTION,
        ALERT,
        BREAK,
        UNLOCK,
        FAULT
}
