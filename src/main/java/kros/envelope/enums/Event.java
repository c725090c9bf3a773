/*
 * Maps each event the gate handles to a fixed numeric code, a category, a Contact-ID code and a
 * message text, and finds the event again from a stored number. Code and category are final. The
 * Contact-ID, message and blocked flag are plain fields on shared enum constants, so a setter
 * changes them for every reader in the process. Text and background colours come from the
 * category. The arm and disarm flags are fixed by which constructor an entry uses. getValue walks
 * the constants to turn a stored code back into an event and returns null when no entry matches.
 */
package kros.envelope.enums;

import java.awt.Color;

/**
 * Конкретные события, которые может передавать оборудование.
 * Каждое событие относится к одной категории {@link EventType}, имеет уникальный числовой код
 * (хранится в поле envelopes.event и передается как 16-битное слово), код Contact-ID
 * (квалификатор E/R и три цифры) и текст сообщения.
 * Код Contact-ID, сообщение и блокировка изменяемые: их переопределяют настройки
 * передатчиков, приемников Surgard и web-интерфейса.
 */
public enum Event {

    // Базовое событие
    UNDEFINED (0, EventType.UNDEFINED, "E000", "Неопределенное событие"),
    // События по схеме Contact-ID: код 1xxxx - новое событие (E), 2xxxx - восстановление (R)
    FIRE (10110, EventType.ALARM, "E110", "Пожар"),
    /**
     * Paired entries share the last three digits: FIRE is 10110 (E110) and this restoration is
     * 20110 (R110). The category can differ within a pair, ALARM for the event and INFO for its
     * restoration, so getColor gives the two different colours.
     */
    RESTORED_FIRE (20110, EventType.INFO, "R110", "Восстановление пожарного датчика"),
    FIRE_SMOKE (10111, EventType.ALARM, "E111", "Пожар: задымление"),
    FIRE_SMOKE_RESTORED (20111, EventType.INFO, "R111", "Восстановление дымового датчика"),
    FIRE_COMBUSTION (10112, EventType.ALARM, "E112", "Пожар: возгорание"),
    FIRE_WARNING (10118, EventType.ALARM, "E118", "Внимание Пожар"),
    RESTORE_FIRE_WARNING (20118, EventType.INFO, "R118", "Восстановление после внимания пожар"),
    /**
     * ALARM_BY_BUTTON and RESTORED_KTS pair at 10120/20120, and UNBLOCKING_BUTTON at 30074 reuses
     * the same R120.
     */
    ALARM_BY_BUTTON (10120, EventType.ALARM, "E120", "Тревога КТС"),
    RESTORED_KTS (20120, EventType.INFO, "R120", "Восстановление КТС"),
    COMPULSION_ALARM (10121, EventType.ALARM, "E121", "Тревога: принуждение"),
    SILENT_ALARM (10122, EventType.ALARM, "E122", "Тихая тревога"),
    AUDIBLE_ALARM (10123, EventType.ALARM, "E123", "Тревога: громкая"),
    /**
     * ALARM at 10130 pairs with ZONE_RESTORE at 20130, while PERIMETER_RESTORED at 20131 has no
     * 10131 partner in this enum.
     */
    ALARM (10130, EventType.ALARM, "E130", "Тревога"),
    ZONE_RESTORE (20130, EventType.INFO, "R130", "Восстановление"),
    PERIMETER_RESTORED (20131, EventType.INFO, "R131", "Восстановление зоны"),
    ALARM_PENETRATION (10134, EventType.ALARM, "E134", "Тревога проникновения"),
    RESTORED_PENETRATION (20134, EventType.INFO, "R134", "Восстановление после проникновения"),
    /**
     * HACK and CASE_CLOSED share the digits 137 but fall into different categories: SABOTAGE for
     * the event and INFO for its restoration.
     */
    HACK (10137, EventType.SABOTAGE, "E137", "Взлом"),
    CASE_CLOSED (20137, EventType.INFO, "R137", "Закрытие корпуса"),
    DRAWDOWN (10139, EventType.ALARM, "E139", "Сработка ПД (ПЕРЕОПРОС)"),
    DRAWDOWN_RESTORED (20139, EventType.INFO, "R139", "Восстановление после сработки ПД"),
    GENERAL_ALARM (10140, EventType.ALARM, "E140", "Общая тревога"),
    LOOP_OPEN_ALARM (10141, EventType.ALARM, "E141", "Тревога: обрыв шлейфа"),
    LOOP_OPEN_RESTORED (20141, EventType.INFO, "R141", "Восстановление после обрыва шлейфа"),
    LOOP_SHORT_ALARM (10142, EventType.ALARM, "E142", "Тревога: замыкание шлейфа"),
    LOOP_SHORT_RESTORED (20142, EventType.INFO, "R142", "Восстановление после замыкания шлейфа"),
    ZONE_HACK (10144, EventType.SABOTAGE, "E144", "Вскрытие датчика"),
    GAS (10151, EventType.ALARM, "E151", "Тревога: утечка газа"),
    RESTORE_GAS (20151, EventType.INFO, "R151", "Восстановление датчика газа"),
    WATER (10154, EventType.ALARM, "E154", "Тревога: протечка воды"),
    RESTORE_WATER (20154, EventType.INFO, "R154", "Восстановление датчика протечки"),
    TEMPERATURE_HIGHT (10158, EventType.ALARM, "E158", "Высокая температура"),
    RESTORE_HOT (20158, EventType.INFO, "R158", "Восстановление после высокой температуры"),
    TEMPERATURE_LOW (10159, EventType.ALARM, "E159", "Низкая температура"),
    RESTORE_COLD (20159, EventType.INFO, "R159", "Восстановление после низкой температуры"),
    /**
     * The power pairs here keep the POWER category on both the E and R sides, unlike most pairs,
     * where the R side is INFO.
     */
    RESERVE_POWER (10301, EventType.POWER, "E301", "Резервное питание"),
    POWER_RESTORED (20301, EventType.POWER, "R301", "Восстановление питания"),
    LOW_BATTERY (10302, EventType.POWER, "E302", "Батарея разряжена"),
    BATTERY_RESTORED (20302, EventType.POWER, "R302", "Восстановление батареи"),
    RAM_CHECKSUM_FAULT (10303, EventType.FAULT, "E303", "Ошибка контрольной суммы ОЗУ"),
    ROM_CHECKSUM_FAULT (10304, EventType.FAULT, "E304", "Ошибка контрольной суммы ПЗУ"),
    /**
     * RESTART is CONTROL while RESTART_DONE at 20305 is INFO, so a restart and its completion are
     * shown in different colours.
     */
    RESTART (10305, EventType.CONTROL, "E305", "Перезапуск"),
    RESTART_DONE (20305, EventType.INFO, "R305", "Перезапуск завершен"),
    SETTINGS_CHANGED (10306, EventType.CONTROL, "E306", "Изменение настроек"),
    UNKNOWN_MESSAGE (10307, EventType.INFO, "E307", "Неизвестное сообщение"),
    DEVICE_OFF (10308, EventType.INFO, "E308", "Выключение устройства"),
    DEVICE_ON (20308, EventType.INFO, "R308", "Включение устройства"),
    BATTERY_LOW_CAPACITY (10309, EventType.POWER, "E309", "Емкость АКБ ниже"),
    BATTERY_CAPACITY_NORMA (20309, EventType.POWER, "R309", "Емкость АКБ в норме"),
    GROUND_FAULT (10310, EventType.FAULT, "E310", "Замыкание на землю"),
    BATTERY_FAILURE (10311, EventType.FAULT, "E311", "Неисправность батареи"),
    BATTERY_NORMA (20311, EventType.POWER, "R311", "Восстановление аккумулятора"),
    HIGHT_S_POWER (10312, EventType.POWER, "E312", "Высокое напряжение питания"),
    RELAY_FAULT (10324, EventType.FAULT, "E324", "Неисправность реле"),
    PERIPHERAL_FAULT (10330, EventType.FAULT, "E330", "Неисправность периферийного устройства"),
    EXPANSION_MODULE_FAULT (10333, EventType.FAULT, "E333", "Неисправность модуля расширения"),
    EXPANSION_MODULE_RESTORED (20333, EventType.INFO, "R333", "Восстановление модуля расширения"),
    REPEATER_FAULT (10334, EventType.FAULT, "E334", "Неисправность ретранслятора"),
    EXPANSION_MODULE_TEST_FAULT (10343, EventType.FAULT, "E343", "Ошибка самотестирования модуля расширения"),
    RADIO_HITCH (10344, EventType.FAULT, "E344", "Радиопомеха"),
    ENCRYPTION_DISABLED (10345, EventType.INFO, "E345", "Шифрование отключено"),
    ENCRYPTION_ENABLED (20345, EventType.INFO, "R345", "Шифрование включено"),
    /**
     * Link faults are FAULT, while their restorations, such as CHANNEL_RESTORE at 20350,
     * DEVICE_LINK_NORMA and EXTENDER_LINK_NORMA, use the LINK category.
     */
    LINK_FAIL (10350, EventType.FAULT, "E350", "Неисправность связи"),
    CHANNEL_RESTORE (20350, EventType.LINK, "R350", "Восстановление канала связи"),
    TRANSMITTER_FAULT (10353, EventType.FAULT, "E353", "Неисправность передатчика"),
    DEVICE_LINK_FAIL (10354, EventType.FAULT, "E354", "Потеря связи с устройством"),
    DEVICE_LINK_NORMA (20354, EventType.LINK, "R354", "Восстановление связи с устройством"),
    RADIO_FAIL (10355, EventType.FAULT, "E355", "Неисправность радиоканала"),
    CONTROL_LINK_FAIL (10356, EventType.FAULT, "E356", "Потеря связи контроля"),
    CUTOFF (10371, EventType.FAULT, "E371", "Обрыв"),
    NORMA_ZONE_CUT (20371, EventType.INFO, "R371", "Восстановление после обрыва"),
    SHORT_CIRCUIT (10372, EventType.FAULT, "E372", "Замыкание"),
    NORMA_ZONE_KZ (20372, EventType.INFO, "R372", "Восстановление после замыкания"),
    CROSS_ZONE_FAULT (10378, EventType.FAULT, "E378", "Неисправность перекрестных зон"),
    TECH_SENSOR_MALFUNCTION (10380, EventType.FAULT, "E380", "Нарушение"),
    TECH_SENSOR_OK (20380, EventType.INFO, "R380", "Исправление"),
    EXTENDER_LINK_FAULT (10381, EventType.FAULT, "E381", "Потеря связи"),
    EXTENDER_LINK_NORMA (20381, EventType.LINK, "R381", "Восстановление связи"),
    SMOKE_HIGH_SENSITIVITY (10385, EventType.FAULT, "E385", "Высокая чувствительность дымового датчика"),
    FIRE_SENSOR_CLEANING (10393, EventType.FAULT, "E393", "Требуется чистка пожарного датчика"),
    FIRE_SENSOR_CLEANED (20393, EventType.INFO, "R393", "Пожарный датчик очищен"),
    /**
     * Arming entries use the five-argument constructor: false here makes isDisarm true and isArm
     * false. In these pairs the E4xx code is the disarm and the R4xx code the arm, as with
     * 10401/20401.
     */
    AREA_DISARMED_BY_USER (10401, EventType.GUARD, "E401", "Снятие", false),
    AREA_ARMED_BY_USER (20401, EventType.GUARD, "R401", "Взятие", true),
    AREA_DISARMED (10403, EventType.GUARD, "E403", "Снятие", false),
    AREA_ARMED (20403, EventType.GUARD, "R403", "Взятие", true),
    ALARM_CLEARED_BY_USER (20406, EventType.INFO, "R406", "Сброс тревоги"),
    AREA_DISARMED_BY_REMOTE (10407, EventType.GUARD, "E407", "Снятие пульт", false),
    AREA_ARMED_BY_REMOTE (20407, EventType.GUARD, "R407", "Взятие пульт", true),
    AREA_DISARMED_BY_SMS (10408, EventType.GUARD, "E408", "Снятие SMS", false),
    AREA_ARMED_BY_SMS (20408, EventType.GUARD, "R408", "Взятие SMS", true),
    /**
     * NEW_KEY_APPLIED and NEW_KEY_FAIL are separate codes, 10412 and 10413, rather than an E/R
     * pair, and they sit in different categories: CONTROL and FAULT.
     */
    NEW_KEY_APPLIED (10412, EventType.CONTROL, "E412", "Новый ключ применен"),
    NEW_KEY_FAIL (10413, EventType.FAULT, "E413", "Новый ключ не применен"),
    COMMAND_EXECUTED (10416, EventType.CONTROL, "E416", "Команда выполнена"),
    ACCESS_DENIED (20421, EventType.INFO, "R421", "Доступ запрещен"),
    LOGIN (10422, EventType.INFO, "E422", "Вход в режим настройки"),
    ACCESS_GRANTED (20422, EventType.INFO, "R422", "Доступ разрешен"),
    FORCED_ACCESS_RESTORED (20423, EventType.INFO, "R423", "Восстановление после принудительного доступа"),
    ACCESS_POINT_FAULT (10428, EventType.FAULT, "E428", "Неисправность точки доступа"),
    ACCESS_PROGRAM_MODE (10429, EventType.CONTROL, "E429", "Вход в режим программирования доступа"),
    ARMED_BY_EXCEPTION (20450, EventType.INFO, "R450", "Взятие вне расписания"),
    AREA_ARMED_BEFORE_TIME (10451, EventType.INFO, "E451", "Взятие раньше времени"),
    AREA_ARMED_AFTER_TIME (10452, EventType.INFO, "E452", "Взятие позже времени"),
    /**
     * ZONE_NOT_ARMED is an ALARM. The entries from 30077 to 30082 reuse its E454 with the same
     * category, while REJECT_ARM at 30062 keeps E454 but is INFO.
     */
    ZONE_NOT_ARMED (10454, EventType.ALARM, "E454", "Невзятие"),
    PARTIAL_ARM (10456, EventType.INFO, "E456", "Частичное взятие"),
    EXIT_ERROR (10457, EventType.ALARM, "E457", "Ошибка выхода"),
    USER_ON_PREMISES (10458, EventType.INFO, "E458", "Пользователь на объекте"),
    WRONG_PASSWORD (10461, EventType.INFO, "E461", "Неправильный пароль"),
    CORRECT_PASSWORD (20462, EventType.INFO, "R462", "Правильный пароль"),
    /**
     * An arm event with no disarm partner: code 20463 has no 10463 entry.
     */
    REARM_AFTER_ALARM (20463, EventType.GUARD, "R463", "Перевзятие после тревоги", true),
    SOUND_DISABLED (10520, EventType.INFO, "E520", "Звук отключен"),
    SOUND_ENABLED (20520, EventType.INFO, "R520", "Звук включен"),
    BLOCKED (10570, EventType.ATTENTION, "E570", "Блокировка"),
    UNBLOCKED (20570, EventType.INFO, "R570", "Разблокировка"),
    /**
     * MANUAL_TEST, PERIODICAL_TEST, STANDBY and PERIODICAL_TEST_FAULT are the four TEST entries;
     * STANDBY at 20602 is the R side of the periodic test.
     */
    MANUAL_TEST (10601, EventType.TEST, "E601", "Ручной тест"),
    PERIODICAL_TEST (10602, EventType.TEST, "E602", "Периодический тест"),
    STANDBY (20602, EventType.TEST, "R602", "Дежурный режим"),
    PERIODICAL_TEST_FAULT (10608, EventType.TEST, "E608", "Периодический тест: есть неисправности"),
    SERVICE_REQUEST (10616, EventType.INFO, "E616", "Запрос обслуживания"),
    LOG_OVERFLOW (10624, EventType.INFO, "E624", "Переполнение журнала событий"),
    TIME_SET (10625, EventType.INFO, "E625", "Установка даты и времени"),
    TIME_INACCURATE (10626, EventType.FAULT, "E626", "Неверные дата и время"),
    LEARNING_STARTED (10627, EventType.CONTROL, "E627", "Начало обучения"),
    LEARNING_STOPPED (20628, EventType.CONTROL, "R628", "Конец обучения"),
    SCHEDULE_CHANGED (10630, EventType.INFO, "E630", "Изменение расписания"),
    EXCEPTION_SCHEDULE_CHANGED (10631, EventType.INFO, "E631", "Изменение расписания исключений"),
    EXCEPTION_SCHEDULE_RESTORED (20631, EventType.INFO, "R631", "Восстановление расписания исключений"),
    ACCESS_SCHEDULE_CHANGED (20632, EventType.INFO, "R632", "Изменение расписания доступа"),
    RESERVE_POWER_ABSENT (10839, EventType.INFO, "E839", "Нет резервирования питания"),
    RESERVE_POWER_PRESENT (10841, EventType.INFO, "E841", "Восстановление резервирования питания"),
    /**
     * Declaration order is not numeric order, since 10654 comes after 10841. getValue compares
     * codes rather than positions, so this does not affect lookup.
     */
    SYSTEM_INACTIVITY (10654, EventType.INFO, "E654", "Нет активности системы"),
    // События ПК5 (коды ESOP) без отдельного смысла в протоколе ПК4
    ESOP_E471 (10471, EventType.INFO, "E471", "Событие ПК5 E471"),
    /**
     * Each ESOP entry keeps its digits in both forms, for example E656 becomes code 10656, and all
     * of them are INFO, so they share the INFO colours.
     */
    ESOP_E656 (10656, EventType.INFO, "E656", "Событие ПК5 E656"),
    ESOP_E657 (10657, EventType.INFO, "E657", "Событие ПК5 E657"),
    ESOP_E658 (10658, EventType.INFO, "E658", "Событие ПК5 E658"),
    ESOP_E660 (10660, EventType.INFO, "E660", "Событие ПК5 E660"),
    ESOP_E662 (10662, EventType.INFO, "E662", "Событие ПК5 E662"),
    ESOP_E663 (10663, EventType.INFO, "E663", "Событие ПК5 E663"),
    ESOP_E710 (10710, EventType.INFO, "E710", "Событие ПК5 E710"),
    ESOP_E726 (10726, EventType.INFO, "E726", "Событие ПК5 E726"),
    ESOP_E728 (10728, EventType.INFO, "E728", "Событие ПК5 E728"),
    ESOP_E801 (10801, EventType.INFO, "E801", "Событие ПК5 E801"),
    ESOP_E802 (10802, EventType.INFO, "E802", "Событие ПК5 E802"),
    ESOP_E803 (10803, EventType.INFO, "E803", "Событие ПК5 E803"),
    ESOP_E804 (10804, EventType.INFO, "E804", "Событие ПК5 E804"),
    ESOP_E805 (10805, EventType.INFO, "E805", "Событие ПК5 E805"),
    ESOP_E806 (10806, EventType.INFO, "E806", "Событие ПК5 E806"),
    ESOP_E808 (10808, EventType.INFO, "E808", "Событие ПК5 E808"),
    ESOP_E809 (10809, EventType.INFO, "E809", "Событие ПК5 E809"),
    ESOP_E810 (10810, EventType.INFO, "E810", "Событие ПК5 E810"),
    ESOP_E811 (10811, EventType.INFO, "E811", "Событие ПК5 E811"),
    ESOP_E812 (10812, EventType.INFO, "E812", "Событие ПК5 E812"),
    ESOP_E814 (10814, EventType.INFO, "E814", "Событие ПК5 E814"),
    ESOP_E815 (10815, EventType.INFO, "E815", "Событие ПК5 E815"),
    ESOP_E816 (10816, EventType.INFO, "E816", "Событие ПК5 E816"),
    ESOP_E817 (10817, EventType.INFO, "E817", "Событие ПК5 E817"),
    ESOP_E819 (10819, EventType.INFO, "E819", "Событие ПК5 E819"),
    ESOP_E820 (10820, EventType.INFO, "E820", "Событие ПК5 E820"),
    ESOP_E821 (10821, EventType.INFO, "E821", "Событие ПК5 E821"),
    ESOP_E822 (10822, EventType.INFO, "E822", "Событие ПК5 E822"),
    ESOP_E823 (10823, EventType.INFO, "E823", "Событие ПК5 E823"),
    ESOP_E824 (10824, EventType.INFO, "E824", "Событие ПК5 E824"),
    ESOP_E825 (10825, EventType.INFO, "E825", "Событие ПК5 E825"),
    ESOP_E826 (10826, EventType.INFO, "E826", "Событие ПК5 E826"),
    ESOP_E827 (10827, EventType.INFO, "E827", "Событие ПК5 E827"),
    ESOP_E828 (10828, EventType.INFO, "E828", "Событие ПК5 E828"),
    ESOP_E829 (10829, EventType.INFO, "E829", "Событие ПК5 E829"),
    ESOP_E831 (10831, EventType.INFO, "E831", "Событие ПК5 E831"),
    ESOP_E832 (10832, EventType.INFO, "E832", "Событие ПК5 E832"),
    ESOP_E833 (10833, EventType.INFO, "E833", "Событие ПК5 E833"),
    ESOP_E844 (10844, EventType.INFO, "E844", "Событие ПК5 E844"),
    ESOP_E845 (10845, EventType.INFO, "E845", "Событие ПК5 E845"),
    ESOP_E846 (10846, EventType.INFO, "E846", "Событие ПК5 E846"),
    ESOP_E851 (10851, EventType.INFO, "E851", "Событие ПК5 E851"),
    ESOP_E852 (10852, EventType.INFO, "E852", "Событие ПК5 E852"),
    ESOP_E854 (10854, EventType.INFO, "E854", "Событие ПК5 E854"),
    ESOP_E859 (10859, EventType.INFO, "E859", "Событие ПК5 E859"),
    ESOP_E860 (10860, EventType.INFO, "E860", "Событие ПК5 E860"),
    ESOP_E866 (10866, EventType.INFO, "E866", "Событие ПК5 E866"),
    ESOP_E868 (10868, EventType.INFO, "E868", "Событие ПК5 E868"),
    ESOP_E871 (10871, EventType.INFO, "E871", "Событие ПК5 E871"),
    ESOP_E876 (10876, EventType.INFO, "E876", "Событие ПК5 E876"),
    ESOP_E878 (10878, EventType.INFO, "E878", "Событие ПК5 E878"),
    ESOP_E881 (10881, EventType.INFO, "E881", "Событие ПК5 E881"),
    /**
     * ESOP restorations follow the same rule in the 2xxxx range: R664 becomes code 20664.
     */
    ESOP_R664 (20664, EventType.INFO, "R664", "Восстановление ПК5 R664"),
    ESOP_R710 (20710, EventType.INFO, "R710", "Восстановление ПК5 R710"),
    ESOP_R818 (20818, EventType.INFO, "R818", "Восстановление ПК5 R818"),
    ESOP_R820 (20820, EventType.INFO, "R820", "Восстановление ПК5 R820"),
    ESOP_R821 (20821, EventType.INFO, "R821", "Восстановление ПК5 R821"),
    ESOP_R823 (20823, EventType.INFO, "R823", "Восстановление ПК5 R823"),
    ESOP_R866 (20866, EventType.INFO, "R866", "Восстановление ПК5 R866"),
    // События ПК4 и шлюза, совпадающие по коду Contact-ID с другими (коды 3xxxx)
    ADDITION_BATTERY_FAILURE (30001, EventType.FAULT, "E311", "Неисправность доп аккумулятора"),
    /**
     * The 3xxxx entries are numbered 30001 to 30082 in alphabetical order of their names. Because
     * the code is what gets stored, a new entry needs the next free code, not a renumbering of the
     * existing ones.
     */
    ADDITION_BATTERY_NORMA (30002, EventType.POWER, "R311", "Восстановление доп аккумулятора"),
    ALARM_CLEARED_BY_REMOTE (30003, EventType.INFO, "R406", "Сброс тревоги пульт"),
    ALARM_CLEARED_BY_SMS (30004, EventType.INFO, "R406", "Сброс тревоги SMS"),
    AREA_ARMED_EXCLUDE (30005, EventType.INFO, "R570", "Взятие с исключением зон"),
    AREA_ARMED_OUT_OF_TIME (30006, EventType.INFO, "E452", "Взятие вне времени"),
    AREA_DISARMED_START (30007, EventType.INFO, "E401", "Начато снятие"),
    /**
     * E800 and R800 are shared by many status entries, and no entry in the 1xxxx or 2xxxx ranges
     * uses 800, so these entries differ from each other only by code and message.
     */
    ASUPT_OFF (30008, EventType.INFO, "R800", "Выключение АСУПТ"),
    ASUPT_ON (30009, EventType.INFO, "E800", "Включение АСУПТ"),
    BALANCE (30010, EventType.INFO, "E800", "Баланс"),
    BALANCE_NORMA (30011, EventType.INFO, "R800", "Баланс в норме"),
    BATTERY_CAPACITY (30012, EventType.INFO, "E309", "Емкость АКБ ="),
    BATTERY_CHARGED (30013, EventType.POWER, "R302", "Батарея заряжена"),
    BATTERY_CHARGING (30014, EventType.POWER, "E302", "Заряд батареи"),
    BUZZER_CLEARED_BY_REMOTE (30015, EventType.INFO, "R406", "Сброс сирены пульт"),
    BUZZER_CLEARED_BY_SMS (30016, EventType.INFO, "R406", "Сброс сирены SMS"),
    BUZZER_CLEARED_BY_USER (30017, EventType.INFO, "R406", "Сброс сирены"),
    CASE_SHAKED (30018, EventType.SABOTAGE, "E137", "Движение корпуса"),
    CHANEL_HITCH (30019, EventType.FAULT, "E344", "Возникла помеха в канале"),
    CHANNEL_CSD (30020, EventType.INFO, "E800", "Активный канал: CSD"),
    CHANNEL_ETHERNET (30021, EventType.INFO, "E800", "Активный канал: Ethernet"),
    CHANNEL_FAIL (30022, EventType.FAULT, "E350", "Неисправность канала связи"),
    CHANNEL_GPRS (30023, EventType.INFO, "E800", "Активный канал: GPRS"),
    CHANNEL_RADIO (30024, EventType.INFO, "E800", "Активный канал: Радиоканал"),
    CHANNEL_SMS (30025, EventType.INFO, "E800", "Активный канал: SMS"),
    CLOSING_BUTTON (30026, EventType.INFO, "R137", "Закрытие КТС"),
    COLLECTOR_OFF (30027, EventType.INFO, "R800", "Выключение коллектора"),
    COLLECTOR_ON (30028, EventType.INFO, "E800", "Включение коллектора"),
    COMMAND_FAIL (30029, EventType.FAULT, "E416", "Команда не выполнена!"),
    COMPULSION_ALARM_CLEARING (30030, EventType.INFO, "E121", "Принуждение Сброс тревоги"),
    /**
     * COMPULSION_ARMING and COMPULSION_DISARMING are the only 3xxxx entries built with the arm
     * flag. isArm and isDisarm are false for every other entry in this range, AREA_ARMED_EXCLUDE
     * and AREA_DISARMED_START included.
     */
    COMPULSION_ARMING (30031, EventType.GUARD, "R121", "Принуждение Взятие", true),
    COMPULSION_DISARMING (30032, EventType.GUARD, "E121", "Принуждение Снятие", false),
    CONTROL_LINK_NOISE (30033, EventType.FAULT, "E344", "Помеха в канале контроля"),
    DEVICE_CONROL_CUTOFF (30034, EventType.FAULT, "E371", "Обрыв"),
    DEVICE_CONROL_KZ (30035, EventType.FAULT, "E372", "Замыкание"),
    DEVICE_CONROL_NORMA (30036, EventType.LINK, "R371", "Восстановление"),
    DEVICE_CONTROL_LOST (30037, EventType.FAULT, "E356", "Потерян контроль устройства"),
    ENTER (30038, EventType.INFO, "E134", "Вход"),
    FAILURE (30039, EventType.FAULT, "E300", "Неисправность"),
    FIRE_CLEARED_BY_REMOTE (30040, EventType.INFO, "R406", "Сброс Пож.Дат. пульт"),
    FIRE_CLEARED_BY_SMS (30041, EventType.INFO, "R406", "Сброс Пож.Дат. SMS"),
    FIRE_CLEARED_BY_USER (30042, EventType.INFO, "R406", "Сброс Пож.Дат."),
    GSM_SIGNAL_LEVEL (30043, EventType.INFO, "E800", "Уровень сигнала GSM"),
    GSM_SIGNAL_QUALITY (30044, EventType.INFO, "E800", "Качество связи ="),
    IP_CHANGE (30045, EventType.INFO, "E800", "Смена IP-адреса"),
    KEYS (30046, EventType.INFO, "E800", "КЛ"),
    KEY_HACK (30047, EventType.SABOTAGE, "E461", "Подбор ключа"),
    LOCATION (30048, EventType.INFO, "E800", "ЛОК"),
    LOW_ADDITION_BATTERY (30049, EventType.POWER, "E302", "Доп аккумулятор разряжен"),
    LOW_BALANCE (30050, EventType.INFO, "E800", "Остаток средств меньше"),
    LOW_S_POWER (30051, EventType.POWER, "E302", "Низкое напряжение питания"),
    MAIN_POWER_RESTORED (30052, EventType.POWER, "R301", "Восстановление основного питания"),
    MASK (30053, EventType.SABOTAGE, "E144", "Маскирование"),
    NEW_KEYS (30054, EventType.INFO, "E800", "Добавлено ключей -"),
    NOISE_LEVEL (30055, EventType.INFO, "E800", "Уровень шума в канале ="),
    NORMA_ZONE (30056, EventType.INFO, "R130", "Норма зоны"),
    NO_KEYS (30057, EventType.INFO, "E800", "Нет ключей"),
    OPENING_BUTTON (30058, EventType.SABOTAGE, "E137", "Вскрытие КТС"),
    PATROL (30059, EventType.INFO, "E800", "Патруль"),
    RECEIVER_HIGH_POWER (30060, EventType.FAULT, "E353", "Ошибка передатчика-увеличение мощности"),
    RECEIVER_LOW_POWER (30061, EventType.FAULT, "E353", "Ошибка передатчика-уменьшение мощности"),
    REJECT_ARM (30062, EventType.INFO, "E454", "Отказ во взятии"),
    REMOVE_SIM1 (30063, EventType.FAULT, "E350", "Извлечена SIM1"),
    REMOVE_SIM2 (30064, EventType.FAULT, "E350", "Извлечена SIM2"),
    RESTORE (30065, EventType.INFO, "R130", "Восстановление"),
    SABOTAGE (30066, EventType.SABOTAGE, "E137", "Саботаж"),
    SIGNAL_LEVEL (30067, EventType.INFO, "E800", "Уровень принимаемого сигнала ="),
    SIGNAL_LOW (30068, EventType.FAULT, "E353", "Слабый уровень сигнала GSM"),
    SIGNAL_QUALITY (30069, EventType.INFO, "E800", "Качество принимаемого сигнала ="),
    SIM_CARD (30070, EventType.INFO, "E800", "Активная SIM карта"),
    SIM_CHANGED (30071, EventType.SABOTAGE, "E350", "Замена SIM карты"),
    TAIL_HACK (30072, EventType.SABOTAGE, "E144", "Взлом"),
    TEMPERATURE_NORMA (30073, EventType.INFO, "R158", "Температура в норме"),
    UNBLOCKING_BUTTON (30074, EventType.INFO, "R120", "Разблокирование КТС"),
    USSD_ERROR (30075, EventType.FAULT, "E350", "USSD: Ошибка сети или кода!"),
    USSD_NOT_SET (30076, EventType.INFO, "E350", "USSD: Код запроса не задан!"),
    ZONE_NOT_ARMED_BY_REMOTE (30077, EventType.ALARM, "E454", "Невзятие пульт"),
    ZONE_NOT_ARMED_BY_SMS (30078, EventType.ALARM, "E454", "Невзятие SMS"),
    ZONE_NOT_ARMED_BY_USER (30079, EventType.ALARM, "E454", "Невзятие"),
    /**
     * This entry and ZONE_NOT_ARMED_ZONE_FAULT carry the same message, so only their codes (30080
     * and 30082) tell them apart.
     */
    ZONE_NOT_ARMED_BY_USER_ZONE_FAULT (30080, EventType.ALARM, "E454", "Отказ(Нарушение_Шл)"),
    ZONE_NOT_ARMED_OUT_OF_TIME (30081, EventType.ALARM, "E454", "Невзятие вне времени"),
    ZONE_NOT_ARMED_ZONE_FAULT (30082, EventType.ALARM, "E454", "Отказ(Нарушение_Шл)");

    /**
     * Numeric key of the event. The largest value here, 30082, stays below 32767, so it fits a
     * 16-bit word whether read as signed or unsigned.
     */
    private final int code;
    private final EventType type;
    /**
     * Set only by the constructors. At most one of arm and disarm is true, and both are false for
     * entries built with four arguments.
     */
    private final boolean arm;
    private final boolean disarm;
    /**
     * contactId, message and blocked are mutable on a singleton constant. A setter call is seen by
     * every later reader of this event in the process, and the declared values come back only when
     * the class is loaded again.
     */
    private String contactId;
    private String message;
    /**
     * Starts false for every event; SessionHandler.editCodes sets it from the gate page.
     */
    private boolean blocked = false;

    /**
     * Plain events: both arm flags are false.
     */
    Event(int newCode, EventType newType, String newContactId, String newMessage) {
        code = newCode;
        type = newType;
        contactId = newContactId;
        message = newMessage;
        arm = false;
        disarm = false;
    }

    /**
     * Событие взятия/снятия
     * @param armed true - взятие под охрану, false - снятие с охраны
     */
    Event(int newCode, EventType newType, String newContactId, String newMessage, boolean armed) {
        // disarm is the negation of armed, so for entries built this way exactly one of arm and
        // disarm is true.
        code = newCode;
        type = newType;
        contactId = newContactId;
        message = newMessage;
        arm = armed;
        disarm = !armed;
    }

    public int getCode() {
        return code;
    }

    public EventType getType() {
        return type;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * The value is not checked: any string, including empty or null, replaces the Contact-ID.
     */
    public void setContactId(String value) {
        contactId = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        message = value;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean value) {
        blocked = value;
    }

    /**
     * Цвет текста события - по категории
     */
    public Color getColor() {
        // The colour comes from the category only, so FIRE and GAS, both ALARM, get the same
        // colour.
        return type.getColor();
    }

    /**
     * Цвет фона события - по категории
     */
    public Color getBgColor() {
        return type.getBgColor();
    }

    /**
     * Событие взятия под охрану
     */
    public boolean isArm() {
        return arm;
    }

    /**
     * Событие снятия с охраны
     */
    public boolean isDisarm() {
        return disarm;
    }

    /**
     * Linear search over values(), which builds a fresh array on each call. Returns the first
     * constant with the given code, or null for a code no entry has, such as 12345, so callers
     * must handle null as SessionHandler.editCodes does.
     */
    public static Event getValue(int code) {
        for (Event m : Event.values()) {
            if (m.getCode() == code) {
                return m;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Renders as the code and the constant name, e.g. FIRE gives "10110:FIRE"; a changed
        // message or Contact-ID does not affect it.
        return ""+code+":"+this.name();
    }
}
