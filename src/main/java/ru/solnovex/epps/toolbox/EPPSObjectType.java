package ru.solnovex.epps.toolbox;

public enum EPPSObjectType {
        UNDEFINED,
        INTERNAL,
        ENVELOPE,
        ALARM,
        FAULT,
        CONTRACT,
        OBJECT,
        DEVICE,
        GROUP,
        USER,
        SECTION,
        FISCAL,
        CONDITION,
        COMMAND,
        HISTORY,
        RESPONSIBLE,
        ROLE,
        OBJECTTYPE, // специальный тип - только для идентификации объекта
        CUSTOMER, // специальный тип - только для идентификации объекта
        EXECUTOR, // специальный тип - только для идентификации объекта
        BILLING,
        IMAGE,
        PLAN,
        TABLE,
        REPORT,
        SOUND,
        WATCH,
        TOKEN,
        ALARM_REPORT,
        EXTENDER

}
