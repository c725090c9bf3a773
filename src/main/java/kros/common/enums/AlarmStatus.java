/*
 * A four-valued alarm state, where Unknown and NonApplicable cover cases without a yes or no
 * answer.
 */
package kros.common.enums;

public enum AlarmStatus {
    Alarm,
    NotAlarm,
    Unknown,
    NonApplicable
}
