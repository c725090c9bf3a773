package config_parser.parser;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.exception.IncorrectDoubleParamsException;
import config_parser.exception.IncorrectParamsCountException;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Вспомогательные методы разбора текста конфигурации прибора.
 * Подзначения ключа разделяются точкой ("lm1-2.30"); точка внутри значения
 * записывается запятой (IniConverter, SubValue для IP-адресов).
 */
public class ParserHelper {

    // кодировка текста прибора (как у выгрузки config.ini в ConfiguratorServlet)
    private static final Charset DEVICE_CHARSET = Charset.forName("windows-1251");

    // символы типа пользователя в ключе ua (обратное к IniConverter): нет символа - тип 1
    private static final String UA_TYPE_SYMBOLS = "!*#@%&";

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    @SafeVarargs
    public static <T> T[] arrayOf(T... items) {
        return items;
    }

    /**
     * Приведение текста УОО к виду "КЛЮЧ-значение" по строке.
     * Код не определяет, чем текст УОО отличается от обычного, поэтому текст
     * возвращается как есть (null - пустая строка).
     */
    public static String replaceUOOText(String text) {
        return text == null ? "" : text;
    }

    /**
     * Каждая строка разбирается только с завершающим "\n": добавляет его к последней строке
     */
    public static String checkLastLine(String text) {
        if (text == null) {
            return "\n";
        }
        return text.endsWith("\n") ? text : text + "\n";
    }

    /**
     * Состояние разбора конфигурации. 3 - значение ec остаётся тем, что прислал прибор;
     * иное значение Parser записывает в ec как число. Смысл других кодов код проекта
     * не определяет, поэтому всегда возвращается 3 (в том числе для текста без ключей,
     * чтобы обычные сообщения прибора не давали карту с одним ec).
     */
    public static int getConfigParseState(Set<String> keys) {
        return 3;
    }

    /**
     * Разделение значения на подзначения по точке (пустые части сохраняются)
     */
    public static String[] splitValue(String value) {
        return value.split("\\.", -1);
    }

    // первые types.length частей - подзначения с индексами 1..n; лишние части не учитываются,
    // как в RadiochannelXXKeysParser
    private static ValueDescription describe(String key, String[] parts, FieldType[] types) {
        ValueDescription description = new ValueDescription(key);
        for (int i = 0; i < types.length && i < parts.length; i++) {
            description.addSubValue(i + 1, new SubValue(parts[i], types[i]));
        }
        return description;
    }

    /**
     * Ключ из двух подзначений: меньше двух частей - ошибка
     */
    public static ValueDescription[] parseDoubleValue(String key, String[] parts, FieldType[] types) throws IncorrectDoubleParamsException {
        if (parts.length < 2) {
            throw new IncorrectDoubleParamsException(key);
        }
        return arrayOf(describe(key, parts, Arrays.copyOf(types, 2)));
    }

    /**
     * Ключ из трёх подзначений (LW{n}-{TYPE}.{MASK}.{DELAY}[,{OUT}])
     */
    public static ValueDescription[] parseTripleValue(String key, String[] parts, FieldType[] types) throws IncorrectParamsCountException {
        if (parts.length < 3) {
            throw new IncorrectParamsCountException(key, 3, parts.length);
        }
        return arrayOf(describe(key, parts, Arrays.copyOf(types, 3)));
    }

    /**
     * LM{n}-{TYPE}[.{DELAY_SEC}]: второе подзначение необязательно
     */
    public static ValueDescription[] parseLMValue(String key, String[] parts, FieldType[] types) throws IncorrectParamsCountException {
        if (parts.length < 1 || parts[0].isEmpty()) {
            throw new IncorrectParamsCountException(key, 1, 0);
        }
        return arrayOf(describe(key, parts, Arrays.copyOf(types, 2)));
    }

    /**
     * RL{n}-{TYPE}.{...}: тип и остаток строки (остаток может содержать точки) вторым подзначением
     */
    public static ValueDescription[] parseRLKey(String key, String[] parts, FieldType[] types) throws IncorrectDoubleParamsException {
        if (parts.length < 2) {
            throw new IncorrectDoubleParamsException(key);
        }
        String rest = String.join(".", Arrays.copyOfRange(parts, 1, parts.length));
        return arrayOf(describe(key, new String[]{parts[0], rest}, Arrays.copyOf(types, 2)));
    }

    /**
     * WA{n}-{TEXT}.{HEX}.{INT}: две последние части отделяются справа, чтобы текст мог содержать точки
     */
    public static ValueDescription[] parseWAKey(String key, String value, FieldType[] types) throws IncorrectParamsCountException {
        int last = value.lastIndexOf('.');
        int middle = last < 0 ? -1 : value.lastIndexOf('.', last - 1);
        if (middle < 0) {
            throw new IncorrectParamsCountException(key, 3, last < 0 ? 1 : 2);
        }
        String[] parts = {value.substring(0, middle), value.substring(middle + 1, last), value.substring(last + 1)};
        return arrayOf(describe(key, parts, Arrays.copyOf(types, 3)));
    }

    /**
     * UA{n}-[символ типа]имя.пароль -> тип (INT), имя (TEXT), пароль (TEXT).
     * Без точки всё значение - имя, пароль пустой; "." - пустая запись типа 1.
     */
    public static ValueDescription[] parseUAValue(String key, String value) {
        int type = 1;
        if (!value.isEmpty() && UA_TYPE_SYMBOLS.indexOf(value.charAt(0)) >= 0) {
            type = UA_TYPE_SYMBOLS.indexOf(value.charAt(0)) + 2;
            value = value.substring(1);
        }
        int dot = value.indexOf('.');
        String user = dot < 0 ? value : value.substring(0, dot);
        String password = dot < 0 ? "" : value.substring(dot + 1);
        return arrayOf(describe(key,
                new String[]{String.valueOf(type), user, password},
                new FieldType[]{FieldType.INT, FieldType.TEXT, FieldType.TEXT}));
    }

    // формат не определён кодом проекта: каждая часть через точку - текстовое подзначение
    // (так IniConverter записывает значение обратно без изменений)
    private static ValueDescription[] parseTextParts(String key, String value) {
        String[] parts = splitValue(value);
        FieldType[] types = new FieldType[parts.length];
        Arrays.fill(types, FieldType.TEXT);
        return arrayOf(describe(key, parts, types));
    }

    /**
     * Ключи rm, rm{n}: формат кодом не определён, части через точку - текстовые подзначения
     */
    public static ValueDescription[] parseRMValue(String key, String value) {
        return parseTextParts(key, value);
    }

    /**
     * Ключи rz, rz{n}: формат кодом не определён, части через точку - текстовые подзначения
     */
    public static ValueDescription[] parseRZValue(String key, String value) {
        return parseTextParts(key, value);
    }

    /**
     * ZN{зона}-{список шлейфов через запятую}
     */
    public static ValueDescription[] parseZNValue(String key, String value) {
        return arrayOf(new ValueDescription(key, value, FieldType.MULTIPLY_ID));
    }

    /**
     * YZ{шлейф}-{зона}, 0 - без зоны
     */
    public static ValueDescription[] parseYZValue(String key, String value) {
        return arrayOf(new ValueDescription(key, value, FieldType.SINGLE_ID));
    }

    /**
     * Текст из шестнадцатеричной записи (WS/WK); символы, не являющиеся hex-цифрами
     * (пробелы, '-', CR/LF), пропускаются. Нечётное число цифр - IllegalArgumentException.
     */
    public static String convertFromHex(String hex) {
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, DEVICE_CHARSET);
    }

    /**
     * Шестнадцатеричная запись текста (заглавные цифры), обратное к convertFromHex
     */
    public static String convertToHex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(DEVICE_CHARSET)) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
