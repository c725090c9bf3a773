/*
 * Turns a device text message into a typed PK4DeviceMessage by checking it against an ordered
 * table of phrase entries. A static block fills `idents` once; each entry pairs a Cyrillic phrase
 * and its Latin spelling with a sub-parser bound to an Event constant. The subpacket overload
 * decodes raw bytes as Windows-1251 and hands the text to the string overload. That overload
 * strips the device alias, tries each entry in order, and stops at the first that yields a
 * message. It stamps the alias on that message, or returns null when no entry fits.
 */
package kros.device.rc.pk.library.messages.parser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;
import kros.envelope.enums.Event;

/**
 * Holds only static state and static methods, so callers use it without creating an instance.
 */
public class PK4DeviceMessageParser {
    /**
     * Ordered lookup table shared by every call to parse. The order is the matching priority,
     * because the scan stops at the first entry whose tryParse returns non-null. The field is
     * package-private and the list is mutable, so any insertion or reordering changes which Event
     * a given text produces.
     */
    static final List<PK4DeviceMessageIdentifier> idents;
    static {
        // Built once when the class is initialised, before any parse call can run. Every later
        // call only iterates it.
        idents = new ArrayList<>();
        idents.add(new PK4DeviceMessageIdentifier("Тревога КТС", "Trevoga KTS", new PK4DeviceMessageByUserIdentParser(Event.ALARM_BY_BUTTON)));
        idents.add(new PK4DeviceMessageIdentifier("Тревога ручная", "Trevoga ruchnaya", new PK4DeviceMessageByUserIdentParser(Event.ALARM_BY_BUTTON)));
        // Generic alarm entry. It is placed after its longer variants so they get the first chance
        // to claim a text.
        idents.add(new PK4DeviceMessageIdentifier("Тревога", "Trevoga", new PK4DeviceMessageZoneAreaIdentParser(Event.ALARM)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление", "Vosstanovlenie", new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_NORMA)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление", "Vosstanovlenie", new PK4DeviceMessageZoneAreaIdentParser(Event.ZONE_RESTORE)));
        idents.add(new PK4DeviceMessageIdentifier("ВОССТАНОВЛЕНИЕ", "VOSSTANOVLENIE", new PK4DeviceMessageZoneAreaIdentParser(Event.ZONE_RESTORE)));
        idents.add(new PK4DeviceMessageIdentifier("Обрыв", "Obryv", new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_CUTOFF)));
        idents.add(new PK4DeviceMessageIdentifier("Обрыв", "Obryv", new PK4DeviceMessageZoneAreaIdentParser(Event.CUTOFF)));
        idents.add(new PK4DeviceMessageIdentifier("Замыкание", "Zamykanie", new PK4DeviceMessageVUYstParser(Event.DEVICE_CONROL_KZ)));
        idents.add(new PK4DeviceMessageIdentifier("Замыкание", "Zamykanie", new PK4DeviceMessageZoneAreaIdentParser(Event.SHORT_CIRCUIT)));
        idents.add(new PK4DeviceMessageIdentifier("Пожар", "Pozhar", new PK4DeviceMessageZoneAreaIdentParser(Event.FIRE)));
        idents.add(new PK4DeviceMessageIdentifier("Внимание Пожар", "Vnimanie Pozhar", new PK4DeviceMessageZoneAreaIdentParser(Event.FIRE_WARNING)));
        idents.add(new PK4DeviceMessageIdentifier("Взлом", "Vzlom", new PK4DeviceMessageZoneAreaIdentParser(Event.TAIL_HACK)));
        idents.add(new PK4DeviceMessageIdentifier("Разблокирование КТС", "Razblokirovanie KTS", new PK4DeviceMessageByUserIdentParser(Event.UNBLOCKING_BUTTON)));
        idents.add(new PK4DeviceMessageIdentifier("Вскрытие КТС", "Vskrytie KTS", new PK4DeviceMessageByUserIdentParser(Event.OPENING_BUTTON)));
        idents.add(new PK4DeviceMessageIdentifier("Закрытие КТС", "Zakrytie KTS", new PK4DeviceMessageByUserIdentParser(Event.CLOSING_BUTTON)));
        idents.add(new PK4DeviceMessageIdentifier("Невзятие пульт", "Nevzyatie pul't", new PK4DeviceMessageZoneAreaIdentParser(Event.ZONE_NOT_ARMED_BY_REMOTE)));
        idents.add(new PK4DeviceMessageIdentifier("Невзятие SMS", "Nevzyatie SMS", new PK4DeviceMessageBySmsIdentParser(Event.ZONE_NOT_ARMED_BY_SMS)));
        idents.add(new PK4DeviceMessageIdentifier("Невзятие", "Nevzyatie", new PK4DeviceMessageZoneAreaIdentParser(Event.ZONE_NOT_ARMED)));
        idents.add(new PK4DeviceMessageIdentifier("Невзятие", "Nevzyatie", new PK4DeviceMessageNotArmedByUserIdentParser(Event.ZONE_NOT_ARMED_BY_USER)));
        // This phrase carries parentheses and an underscore as part of the text itself. The
        // by-user parser is tried before the zone/area parser.
        idents.add(new PK4DeviceMessageIdentifier("Отказ(Нарушение_Шл)", "Otkaz(Narushenie_Shl)", new PK4DeviceMessageNotArmedByUserIdentParser(Event.ZONE_NOT_ARMED_BY_USER_ZONE_FAULT)));
        idents.add(new PK4DeviceMessageIdentifier("Отказ(Нарушение_Шл)", "Otkaz(Narushenie_Shl)", new PK4DeviceMessageZoneAreaIdentParser(Event.ZONE_NOT_ARMED_ZONE_FAULT)));
        idents.add(new PK4DeviceMessageIdentifier("Сработка ПД (ПЕРЕОПРОС)", "Srabotka PD (PEREOPROS)", new PK4DeviceMessageZoneAreaIdentParser(Event.DRAWDOWN)));
        idents.add(new PK4DeviceMessageIdentifier("Нарушение", "Narushenie", new PK4DeviceMessageTextZoneAreaIdentParser(Event.TECH_SENSOR_MALFUNCTION)));
        idents.add(new PK4DeviceMessageIdentifier("Исправление", "Ispravlenie", new PK4DeviceMessageTextZoneAreaIdentParser(Event.TECH_SENSOR_OK)));
        // The simple parser takes no fields beyond the phrase. The Event alone carries the
        // meaning.
        idents.add(new PK4DeviceMessageIdentifier("Подбор ключа", "Podbor klyucha", new PK4DeviceMessageSimpleIdentParser(Event.KEY_HACK)));
        idents.add(new PK4DeviceMessageIdentifier("Изменение настроек", "Izmenenie nastroek", new PK4DeviceMessageSimpleIdentParser(Event.SETTINGS_CHANGED)));
        idents.add(new PK4DeviceMessageIdentifier("Взлом", "Vzlom", new PK4DeviceMessageSimpleIdentParser(Event.HACK)));
        idents.add(new PK4DeviceMessageIdentifier("Закрытие корпуса", "Zakrytie korpusa", new PK4DeviceMessageSimpleIdentParser(Event.CASE_CLOSED)));
        idents.add(new PK4DeviceMessageIdentifier("Саботаж", "Sabotazh", new PK4DeviceMessageSimpleIdentParser(Event.SABOTAGE)));
        idents.add(new PK4DeviceMessageIdentifier("Маскирование", "Maskirovanie", new PK4DeviceMessageSimpleIdentParser(Event.MASK)));
        // The phrase ends with a dash, which is part of the text each identifier carries. The
        // number of new keys is left to the NewKeys parser.
        idents.add(new PK4DeviceMessageIdentifier("Добавлено ключей -", "Dobavleno klyuchei -", new PK4DeviceMessageNewKeysIdentParser(Event.NEW_KEYS)));
        idents.add(new PK4DeviceMessageIdentifier("Перезапуск", "Perezapusk", new PK4DeviceMessageRestartIdentParser(Event.RESTART)));
        idents.add(new PK4DeviceMessageIdentifier("Резервное питание", "Rezervnoe pitanie", new PK4DeviceMessageSimpleIdentParser(Event.RESERVE_POWER)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление питания", "Vosstanovlenie pitaniya", new PK4DeviceMessageSimpleIdentParser(Event.POWER_RESTORED)));
        idents.add(new PK4DeviceMessageIdentifier("Аккумулятор разряжен", "Akkumulyator razryazhen", new PK4DeviceMessageSimpleIdentParser(Event.LOW_BATTERY)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление аккумулятора", "Vosstanovlenie akkumulyatora", new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_RESTORED)));
        idents.add(new PK4DeviceMessageIdentifier("Низкое напряжение питания", "Nizkoe napryazhenie pitaniya", new PK4DeviceMessageSimpleIdentParser(Event.LOW_S_POWER)));
        idents.add(new PK4DeviceMessageIdentifier("Высокое напряжение питания", "Visokoe napryazhenie pitaniya", new PK4DeviceMessageSimpleIdentParser(Event.HIGHT_S_POWER)));

        idents.add(new PK4DeviceMessageIdentifier("Батарея разряжена", "Batareya razryazhena", new PK4DeviceMessageSimpleIdentParser(Event.LOW_BATTERY)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление батареи", "Vosstanovlenie batarei", new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_RESTORED)));

        idents.add(new PK4DeviceMessageIdentifier("Снятие пульт", "Snyatie pul't", new PK4DeviceMessageAreaIdentParser(Event.AREA_DISARMED_BY_REMOTE)));
        idents.add(new PK4DeviceMessageIdentifier("Снятие SMS", "Snyatie SMS", new PK4DeviceMessageAreaBySmsIdentParser(Event.AREA_DISARMED_BY_SMS)));
        idents.add(new PK4DeviceMessageIdentifier("Снятие", "Snyatie", new PK4DeviceMessageByUserIdentParser(Event.AREA_DISARMED_BY_USER)));
        idents.add(new PK4DeviceMessageIdentifier("Снятие", "Snyatie", new PK4DeviceMessageAreaIdentParser(Event.AREA_DISARMED)));

        idents.add(new PK4DeviceMessageIdentifier("Взятие пульт", "Vzyatie pul't", new PK4DeviceMessageAreaIdentParser(Event.AREA_ARMED_BY_REMOTE)));
        idents.add(new PK4DeviceMessageIdentifier("Взятие SMS", "Vzyatie SMS", new PK4DeviceMessageAreaBySmsIdentParser(Event.AREA_ARMED_BY_SMS)));
        idents.add(new PK4DeviceMessageIdentifier("Взятие", "Vzyatie", new PK4DeviceMessageByUserIdentParser(Event.AREA_ARMED_BY_USER)));
        idents.add(new PK4DeviceMessageIdentifier("Взятие ", "Vzyatie ", new PK4DeviceMessageAreaIdentParser(Event.AREA_ARMED)));


        idents.add(new PK4DeviceMessageIdentifier("Дежурный режим", "Dezhurnyi rezhim", new PK4DeviceMessageSimpleIdentParser(Event.STANDBY)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс тревоги пульт", "Sbros trevogi pul't", new PK4DeviceMessageAreaIdentParser(Event.ALARM_CLEARED_BY_REMOTE)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс тревоги SMS", "Sbros trevogi SMS", new PK4DeviceMessageAreaBySmsIdentParser(Event.ALARM_CLEARED_BY_SMS)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс тревоги", "Sbros trevogi", new PK4DeviceMessageByUserIdentParser(Event.ALARM_CLEARED_BY_USER)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс сирены пульт", "Sbros sireny pul't", new PK4DeviceMessageAreaIdentParser(Event.BUZZER_CLEARED_BY_REMOTE)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс сирены SMS", "Sbros sireny SMS", new PK4DeviceMessageAreaBySmsIdentParser(Event.BUZZER_CLEARED_BY_SMS)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс сирены", "Sbros sireny", new PK4DeviceMessageByUserIdentParser(Event.BUZZER_CLEARED_BY_USER)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс Пож.Дат. пульт", "Sbros Pozh.Dat. pul't", new PK4DeviceMessageAreaIdentParser(Event.FIRE_CLEARED_BY_REMOTE)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс Пож.Дат. SMS", "Sbros Pozh.Dat. SMS", new PK4DeviceMessageAreaBySmsIdentParser(Event.FIRE_CLEARED_BY_SMS)));
        idents.add(new PK4DeviceMessageIdentifier("Сброс Пож.Дат.", "Sbros Pozh.Dat.", new PK4DeviceMessageByUserIdentParser(Event.FIRE_CLEARED_BY_USER)));
        // Two spellings of the same phrase, with and without a hyphen, each get an entry and both
        // give SIM_CARD.
        idents.add(new PK4DeviceMessageIdentifier("Активная SIM карта", "Aktivnaya SIM karta", new PK4DeviceMessageSimIdentParser(Event.SIM_CARD)));
        idents.add(new PK4DeviceMessageIdentifier("Активная SIM-карта", "Aktivnaya SIM-karta", new PK4DeviceMessageSimIdentParser(Event.SIM_CARD)));
        idents.add(new PK4DeviceMessageIdentifier("Патруль", "Patrul'", new PK4DeviceMessageSimpleIdentParser(Event.PATROL)));
        idents.add(new PK4DeviceMessageIdentifier("Принуждение Снятие", "Prinuzhdenie Snyatie", new PK4DeviceMessageByUserIdentParser(Event.COMPULSION_DISARMING)));
        idents.add(new PK4DeviceMessageIdentifier("Принуждение Взятие", "Prinuzhdenie Vzyatie", new PK4DeviceMessageByUserIdentParser(Event.COMPULSION_ARMING)));
        idents.add(new PK4DeviceMessageIdentifier("Принуждение Сброс тревоги", "Prinuzhdenie Sbros trevogi", new PK4DeviceMessageByUserIdentParser(Event.COMPULSION_ALARM_CLEARING)));
        idents.add(new PK4DeviceMessageIdentifier("Команда выполнена", "Komanda vypolnena", new PK4DeviceMessagePhoneIdentParser(Event.COMMAND_EXECUTED)));
        idents.add(new PK4DeviceMessageIdentifier("Команда не выполнена!", "Komanda ne vypolnena!", new PK4DeviceMessagePhoneIdentParser(Event.COMMAND_FAIL)));
        idents.add(new PK4DeviceMessageIdentifier("Команда НЕ выполнена!", "Komanda NE vypolnena!", new PK4DeviceMessagePhoneIdentParser(Event.COMMAND_FAIL)));
        idents.add(new PK4DeviceMessageIdentifier("Вход", "Vhod", new PK4DeviceMessageEnterIdentParser(Event.ENTER)));
        idents.add(new PK4DeviceMessageIdentifier("Смена IP-адреса", "Smena IP-adresa", new PK4DeviceMessageIpIdentParser(Event.IP_CHANGE)));
        idents.add(new PK4DeviceMessageIdentifier("Остаток средств меньше", "Ostatok sredstv men'she", new PK4DeviceMessageBalanceIdentParser(Event.LOW_BALANCE)));
        idents.add(new PK4DeviceMessageIdentifier("Остаток средств меньше", "Ostatok sredstv men^she", new PK4DeviceMessageBalanceIdentParser(Event.LOW_BALANCE)));
        idents.add(new PK4DeviceMessageIdentifier("Остаток средств на счете", "Ostatok sredstv na schete", new PK4DeviceMessageBalanceIdentParser2(Event.LOW_BALANCE)));
        idents.add(new PK4DeviceMessageIdentifier("Активный канал: GPRS", "Aktivnyi kanal: GPRS", new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_GPRS)));
        idents.add(new PK4DeviceMessageIdentifier("Активный канал: Ethernet", "Aktivnyi kanal: Ethernet", new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_ETHERNET)));
        idents.add(new PK4DeviceMessageIdentifier("Активный канал: CSD", "Aktivnyi kanal: CSD", new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_CSD)));
        idents.add(new PK4DeviceMessageIdentifier("Активный канал: SMS", "Aktivnyi kanal: SMS", new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_SMS)));
        idents.add(new PK4DeviceMessageIdentifier("Активный канал: Радиоканал", "Aktivnyi kanal: Radiokanal", new PK4DeviceMessageSimpleIdentParser(Event.CHANNEL_RADIO)));
        idents.add(new PK4DeviceMessageIdentifier("Неисправность доп аккумулятора", "Neispravnost' dop akkumulyatora", new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_FAILURE)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление доп аккумулятора", "Vosstanolenie dop akkumulyatora", new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_NORMA)));
        idents.add(new PK4DeviceMessageIdentifier("Неисправность аккумулятора", "Neispravnost' akkumulyatora", new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_FAILURE)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление аккумулятора", "Vosstanolenie akkumulyatora", new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_NORMA)));
        idents.add(new PK4DeviceMessageIdentifier("Доп аккумулятор разряжен", "Dop akkumulyator razryazhen", new PK4DeviceMessageSimpleIdentParser(Event.LOW_ADDITION_BATTERY)));
        idents.add(new PK4DeviceMessageIdentifier("Неисправность доп батареи", "Neispravnost' dop batarei", new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_FAILURE)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление доп батареи", "Vosstanolenie dop batarei", new PK4DeviceMessageSimpleIdentParser(Event.ADDITION_BATTERY_NORMA)));
        idents.add(new PK4DeviceMessageIdentifier("Неисправность батареи", "Neispravnost' batarei", new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_FAILURE)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление батареи", "Vosstanolenie batarei", new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_NORMA)));
        idents.add(new PK4DeviceMessageIdentifier("Доп батарея разряжена", "Dop batareya razryazhena", new PK4DeviceMessageSimpleIdentParser(Event.LOW_ADDITION_BATTERY)));
        idents.add(new PK4DeviceMessageIdentifier("Движение корпуса", "Dvizhenie korpusa", new PK4DeviceMessageSimpleIdentParser(Event.CASE_SHAKED)));
        // A general phrase placed after the more specific battery failure phrases above it, so
        // those are offered each text first.
        idents.add(new PK4DeviceMessageIdentifier("Неисправность", "Neispravnost'", new PK4DeviceMessageFailureIdentParser(Event.FAILURE)));
        idents.add(new PK4DeviceMessageIdentifier("Начало обучения", "Nachalo obucheniya", new PK4DeviceMessageSimpleIdentParser(Event.LEARNING_STARTED)));
        idents.add(new PK4DeviceMessageIdentifier("Конец обучения", "Konets obucheniya", new PK4DeviceMessageSimpleIdentParser(Event.LEARNING_STOPPED)));
        idents.add(new PK4DeviceMessageIdentifier("Неправильный пароль", "Nepravil'nyi parol'", new PK4DeviceMessageSimpleIdentParser(Event.WRONG_PASSWORD)));
        idents.add(new PK4DeviceMessageIdentifier("Включение АСУПТ", "Vklychenie ASUPT", new PK4DeviceMessageSimpleIdentParser(Event.ASUPT_ON)));
        idents.add(new PK4DeviceMessageIdentifier("Выключение АСУПТ", "Vyklychenie ASUPT", new PK4DeviceMessageSimpleIdentParser(Event.ASUPT_OFF)));
        idents.add(new PK4DeviceMessageIdentifier("Звук отключен", "Zvuk otklychen", new PK4DeviceMessageSimpleIdentParser(Event.SOUND_DISABLED)));
        idents.add(new PK4DeviceMessageIdentifier("Ошибка передатчика-увеличение мощности", "Oshibka peredatchika-uvelichenie moshchnosti", new PK4DeviceMessageSimpleIdentParser(Event.RECEIVER_HIGH_POWER)));
        idents.add(new PK4DeviceMessageIdentifier("Ошибка передатчика-уменьшение мощности", "Oshibka peredatchika-umen'shenie moshchnosti", new PK4DeviceMessageSimpleIdentParser(Event.RECEIVER_LOW_POWER)));
        idents.add(new PK4DeviceMessageIdentifier("Возникла помеха в канале", "Voznikla pomekha v kanale", new PK4DeviceMessageSimpleIdentParser(Event.CHANEL_HITCH)));
        idents.add(new PK4DeviceMessageIdentifier("Слабый уровень сигнала GSM", "Slabyj uroven' signala GSM", new PK4DeviceMessageSimpleIdentParser(Event.SIGNAL_LOW)));
        idents.add(new PK4DeviceMessageIdentifier("Радиопомеха", "Radiopomeha", new PK4DeviceMessageSimpleIdentParser(Event.RADIO_HITCH)));
        idents.add(new PK4DeviceMessageIdentifier("Емкость АКБ =", "Emkost' AKB =", new PK4DeviceMessageLevelIdentParser(Event.BATTERY_CAPACITY)));
        idents.add(new PK4DeviceMessageIdentifier("Емкость АКБ ниже", "Emkost' AKB nizhe", new PK4DeviceMessageLevelIdentParser(Event.BATTERY_LOW_CAPACITY)));
        idents.add(new PK4DeviceMessageIdentifier("Уровень шума в канале =", "Uroven' shuma v kanale =", new PK4DeviceMessageLevelIdentParser(Event.NOISE_LEVEL)));
        idents.add(new PK4DeviceMessageIdentifier("Уровень принимаемого сигнала =", "Uroven' prinimaemogo signala =", new PK4DeviceMessageLevelIdentParser(Event.SIGNAL_LEVEL)));
        idents.add(new PK4DeviceMessageIdentifier("Качество принимаемого сигнала =", "Kachestvo prinimaemogo signala =", new PK4DeviceMessageLevelIdentParser(Event.SIGNAL_QUALITY)));
        idents.add(new PK4DeviceMessageIdentifier("Качество связи =", "Kachestvo svyazi =", new PK4DeviceMessageLevelIdentParser(Event.GSM_SIGNAL_QUALITY)));
        idents.add(new PK4DeviceMessageIdentifier("Потеря связи", "Poterya svyazi", new PK4DeviceMessageSimpleIdentParser(Event.EXTENDER_LINK_FAULT)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление связи", "Vosstanovlenie svyazi", new PK4DeviceMessageSimpleIdentParser(Event.EXTENDER_LINK_NORMA)));
        idents.add(new PK4DeviceMessageIdentifier("Восстановление", "Vosstanovlenie", new PK4DeviceMessageSimpleIdentParser(Event.RESTORE)));
        idents.add(new PK4DeviceMessageIdentifier("USSD: Код запроса не задан!", "USSD: Kod zaprosa ne zadan!", new PK4DeviceMessageSimpleIdentParser(Event.USSD_NOT_SET)));
        // The only entry built with a four-argument constructor. It passes "USSD" as an extra
        // value to the identifier.
        idents.add(new PK4DeviceMessageIdentifier("USSD: Ошибка сети или кода!", "USSD: Oshibka seti ili koda!", new PK4DeviceMessageSimpleIdentParser(Event.USSD_ERROR), "USSD"));
        idents.add(new PK4DeviceMessageIdentifier("Баланс", "Balans", new PK4DeviceMessageBalanceIdentParser(Event.BALANCE)));
        idents.add(new PK4DeviceMessageIdentifier("Нет ключей", "Net klyuchei", new PK4DeviceMessageSimpleIdentParser(Event.NO_KEYS)));
        // A short two-letter phrase placed near the end, so the longer phrases listed earlier are
        // tried first.
        idents.add(new PK4DeviceMessageIdentifier("КЛ", "KL", new PK4DeviceMessageKeysIdentParser(Event.KEYS)));
        idents.add(new PK4DeviceMessageIdentifier("Блокировка", "Blokirovka", new PK4DeviceMessageSimpleIdentParser(Event.BLOCKED)));
        idents.add(new PK4DeviceMessageIdentifier("Разблокировка", "Razblokirovka", new PK4DeviceMessageSimpleIdentParser(Event.UNBLOCKED)));
        idents.add(new PK4DeviceMessageIdentifier("Заряд батареи", "Zaryad batarei", new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_CHARGING)));
        idents.add(new PK4DeviceMessageIdentifier("Батарея заряжена", "BATAREYA ZARYAZHENA", new PK4DeviceMessageSimpleIdentParser(Event.BATTERY_CHARGED)));

        // Final entry, mapping this phrase to LOCATION through the location parser.
        idents.add(new PK4DeviceMessageIdentifier("ЛОК", "LOC", new PK4DeviceMessageLocationParser(Event.LOCATION)));

    }
    /**
     * Returns the first message produced by any table entry, with the device alias set, or null
     * when none matches. If an entry's tryParse throws PK4DeviceMessageException, the scan stops
     * and the exception reaches the caller.
     */
    public static PK4DeviceMessage parse(String message) throws PK4DeviceMessageException {
        // Splits the alias, marked by double quotes, from the rest of the text. The alias ends up
        // in `result` and the remaining text in `tail`.
        TailResult tailResult = PK4DeviceMessageIdentParser.extractAlias(message, '\"', true);
        // Only the text without the alias is offered to the identifiers. The table phrases never
        // see the quoted part.
        message = tailResult.tail;
        // Iterates in insertion order, which is what gives earlier entries priority over later
        // ones with the same or overlapping phrase.
        for (PK4DeviceMessageIdentifier ident:idents) {
            PK4DeviceMessage pk4DeviceMessage = ident.tryParse(message);
            // A null from tryParse means "not mine", so the loop continues. The first non-null
            // result ends the search, and no later entry is consulted.
            if(null!=pk4DeviceMessage) {
                // The alias is attached here, after the sub-parser has built the message.
                // Sub-parsers never receive it.
                pk4DeviceMessage.setDeviceAlias(tailResult.result);
                return pk4DeviceMessage;
            }
        }
        // Reached when no entry claims the text, including the case where the table is empty.
        // Callers must handle null.
        return null;
    }
    
    /**
     * Decodes the subpacket payload and delegates to parse(String), so it has the same first-match
     * and null-on-no-match behaviour.
     */
    public static PK4DeviceMessage parse(final PK4MessageSubpacket subpacket) throws PK4DeviceMessageException {
        String message;
        try {
            // Windows-1251 is the single-byte Cyrillic code page, so each payload byte becomes one
            // character. Decoding with a different charset would garble the Cyrillic phrases and
            // no entry would match.
            message = new String(subpacket.getData(), "Windows-1251");
        } catch (UnsupportedEncodingException ex) {
            // Java does not require a runtime to support this charset, so the lookup can fail. The
            // failure is logged at SEVERE, then wrapped in PK4DeviceMessageException so callers
            // see one exception type.
            Logger.getLogger(PK4DeviceMessageParser.class.getName()).log(Level.SEVERE, null, ex);
            throw new PK4DeviceMessageException(ex);
        }
        // The whole decoded payload is passed on, and alias extraction happens in the string
        // overload.
        return parse(message);
    }
}
