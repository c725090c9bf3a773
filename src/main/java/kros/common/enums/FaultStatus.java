/*
 * A four-valued fault state, where Unknown and NonApplicable cover cases without a yes or no
 * answer.
 */
package kros.common.enums;

public enum FaultStatus {
    Fault,
    NotFault,
    Unknown,
    NonApplicable
}
