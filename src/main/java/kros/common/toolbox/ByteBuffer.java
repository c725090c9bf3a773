package kros.common.toolbox;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;

import kros.common.exceptions.OutOfBufferException;

/**
 * Расширяемый байтовый буфер с курсором чтения.
 *
 * Запись всегда идёт в конец буфера и курсор не двигает, чтение идёт с курсора.
 * Многобайтовые значения по умолчанию пишутся младшим байтом вперёд (little-endian),
 * после reverse(true) - старшим байтом вперёд (big-endian).
 * Строки и блоки байт: длина словом (2 байта) и сами байты; если длина >= 0xFFFF,
 * пишется слово 0xFFFF и затем длина двойным словом.
 * Вложенные блоки: createMarked() упаковывает буфер как блок с длиной,
 * mark() входит в блок (блоки вкладываются, стек концов блоков),
 * release() выходит из блока и ставит курсор на его конец (непрочитанные поля пропускаются).
 * Внутри блока чтение за его конец даёт OutOfBufferException.
 *
 * Класс не потокобезопасен.
 */
public class ByteBuffer {

    private static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private byte[] data;
    private int count;
    private int pos = 0;
    private boolean bigEndian = false;
    private final Deque<Integer> marks = new ArrayDeque<>();

    
    /**
     * Пустой буфер
     */
    public ByteBuffer() {
        data = new byte[32];
        count = 0;
    }

    /**
     * Буфер над массивом байт, курсор в начале
     * @param data данные
     */
    public ByteBuffer(byte[] data) {
        this.data = data == null ? new byte[0] : data;
        this.count = this.data.length;
    }

    /**
     * Буфер из шестнадцатеричной строки (вывод toHex() или toHexFormated()).
     * Регистр любой, все символы кроме шестнадцатеричных цифр (пробелы, '-', ':')
     * пропускаются; при нечётном числе цифр впереди подразумевается '0'.
     * @param hex строка
     */
    public ByteBuffer(String hex) {
        StringBuilder digits = new StringBuilder();
        if (hex != null) {
            for (int i = 0; i < hex.length(); i++) {
                if (Character.digit(hex.charAt(i), 16) >= 0) digits.append(hex.charAt(i));
            }
        }
        if (digits.length() % 2 != 0) digits.insert(0, '0');
        data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(digits.charAt(2 * i), 16) << 4) | Character.digit(digits.charAt(2 * i + 1), 16));
        }
        count = data.length;
    }

    /**
     * Буфер из Base64 (поле "data" ответа сервера лицензий)
     * @param base64 строка Base64 (допускается и URL-безопасный алфавит)
     * @return буфер, курсор в начале
     */
    public static ByteBuffer fromBase64(String base64) {
        String s = base64 == null ? "" : base64.trim().replace('-', '+').replace('_', '/');
        return new ByteBuffer(Base64.getMimeDecoder().decode(s));
    }

    /**
     * Копия части массива
     * @param src исходный массив
     * @param off смещение
     * @param len длина
     * @return новый массив len байт
     */
    public static byte[] copy(byte[] src, int off, int len) {
        byte[] dst = new byte[len];
        System.arraycopy(src, off, dst, 0, len);
        return dst;
    }

    
    // ---------------------------------------------------------------- запись

    private void ensure(int more) {
        if (count + more > data.length) {
            data = Arrays.copyOf(data, Math.max(count + more, data.length * 2 + 16));
        }
    }

    private ByteBuffer putNumber(long value, int size) {
        ensure(size);
        for (int i = 0; i < size; i++) {
            int shift = 8 * (bigEndian ? size - 1 - i : i);
            data[count++] = (byte) (value >>> shift);
        }
        return this;
    }

    public ByteBuffer putByte(int value) {
        return putNumber(value, 1);
    }

    public ByteBuffer putWord(int value) {
        return putNumber(value, 2);
    }

    public ByteBuffer putDWord(long value) {
        return putNumber(value, 4);
    }

    public ByteBuffer put6Word(long value) {
        return putNumber(value, 6);
    }

    public ByteBuffer putLong(long value) {
        return putNumber(value, 8);
    }

    public ByteBuffer putFloat(float value) {
        return putNumber(Float.floatToIntBits(value), 4);
    }

    public ByteBuffer putDouble(double value) {
        return putNumber(Double.doubleToLongBits(value), 8);
    }

    /**
     * Блок байт с длиной (слово, или 0xFFFF и двойное слово для длинных блоков)
     * @param value байты
     * @return this
     */
    public ByteBuffer putBytes(byte[] value) {
        if (value == null) value = new byte[0];
        if (value.length >= 0xFFFF) {
            putWord(0xFFFF);
            putDWord(value.length);
        } else {
            putWord(value.length);
        }
        return append(value);
    }

    /**
     * Строка в UTF-8 с длиной в байтах (слово); null пишется как пустая строка
     * @param value строка
     * @return this
     */
    public ByteBuffer putString(String value) {
        return putBytes((value == null ? "" : value).getBytes(DEFAULT_CHARSET));
    }

    /**
     * Строка в windows-1251 с завершающим нулём, без длины
     * @param value строка
     * @return this
     */
    public ByteBuffer putZString(String value) {
        return append((value == null ? "" : value).getBytes(CP1251)).putByte(0);
    }

    /**
     * Добавить байты как есть
     * @param value байты
     * @return this
     */
    public ByteBuffer append(byte[] value) {
        if (value == null) return this;
        ensure(value.length);
        System.arraycopy(value, 0, data, count, value.length);
        count += value.length;
        return this;
    }

    /**
     * Добавить всё содержимое другого буфера как есть
     * @param value буфер
     * @return this
     */
    public ByteBuffer append(ByteBuffer value) {
        if (value == null) return this;
        ensure(value.count);
        System.arraycopy(value.data, 0, data, count, value.count);
        count += value.count;
        return this;
    }

    
    // ---------------------------------------------------------------- чтение

    /**
     * Граница чтения: конец текущего блока или конец буфера
     */
    private int limit() {
        Integer end = marks.peek();
        return end == null ? count : Math.min(end, count);
    }

    private void need(int size) throws OutOfBufferException {
        if (size < 0 || pos + size > limit()) {
            throw new OutOfBufferException("позиция " + pos + ", нужно " + size + ", доступно " + Math.max(0, limit() - pos));
        }
    }

    private long getNumber(int size) throws OutOfBufferException {
        need(size);
        long value = 0;
        for (int i = 0; i < size; i++) {
            int shift = 8 * (bigEndian ? size - 1 - i : i);
            value |= (data[pos++] & 0xFFL) << shift;
        }
        return value;
    }

    /**
     * @return байт без знака 0..255
     */
    public int getByte() throws OutOfBufferException {
        return (int) getNumber(1);
    }

    /**
     * @return слово без знака, кроме 0xFFFF, которое читается как -1
     */
    public int getWord() throws OutOfBufferException {
        int value = (int) getNumber(2);
        return value == 0xFFFF ? -1 : value;
    }

    /**
     * @return двойное слово без знака, кроме 0xFFFFFFFF, которое читается как -1
     */
    public long getDWord() throws OutOfBufferException {
        long value = getNumber(4);
        return value == 0xFFFFFFFFL ? -1 : value;
    }

    public long get6Word() throws OutOfBufferException {
        return getNumber(6);
    }

    public long getLong() throws OutOfBufferException {
        return getNumber(8);
    }

    public float getFloat() throws OutOfBufferException {
        return Float.intBitsToFloat((int) getNumber(4));
    }

    public double getDouble() throws OutOfBufferException {
        return Double.longBitsToDouble(getNumber(8));
    }

    private int getLength() throws OutOfBufferException {
        long len = getWord();
        if (len == -1) len = getNumber(4);
        if (len > Integer.MAX_VALUE) throw new OutOfBufferException("длина " + len);
        return (int) len;
    }

    private byte[] getRaw(int len) throws OutOfBufferException {
        need(len);
        byte[] dst = copy(data, pos, len);
        pos += len;
        return dst;
    }

    /**
     * Блок байт с длиной (парный putBytes)
     * @return байты
     */
    public byte[] getBytes() throws OutOfBufferException {
        int start = pos;
        try {
            return getRaw(getLength());
        } catch (OutOfBufferException e) {
            pos = start;
            throw e;
        }
    }

    /**
     * Строка с длиной в UTF-8 (парный putString)
     */
    public String getString() throws OutOfBufferException {
        return new String(getBytes(), DEFAULT_CHARSET);
    }

    /**
     * Строка с длиной в заданной кодировке
     * @param charsetName кодировка, например "windows-1251"
     */
    public String getString(String charsetName) throws OutOfBufferException {
        return new String(getBytes(), Charset.forName(charsetName));
    }

    /**
     * Короткая строка ПК5 (тип 258). Формат вызовами не задан; принято:
     * длина одним байтом и байты в windows-1251.
     */
    public String getShortString() throws OutOfBufferException {
        int start = pos;
        try {
            return new String(getRaw(getByte()), CP1251);
        } catch (OutOfBufferException e) {
            pos = start;
            throw e;
        }
    }

    /**
     * Строка с завершающим нулём в windows-1251: читается не более max байт,
     * чтение останавливается после первого нуля (ноль пропускается)
     * @param max наибольшее число байт
     */
    public String getZString(int max) throws OutOfBufferException {
        if (pos >= limit()) need(1);
        int end = Math.min(limit(), pos + Math.max(0, max));
        int i = pos;
        while (i < end && data[i] != 0) i++;
        String s = new String(data, pos, i - pos, CP1251);
        pos = i < end ? i + 1 : i;
        return s;
    }

    /**
     * Остаток буфера (до конца текущего блока) от курсора; курсор уходит в конец
     * @return копия байт
     */
    public byte[] getRest() {
        int end = limit();
        byte[] dst = pos < end ? copy(data, pos, end - pos) : new byte[0];
        pos = Math.max(pos, end);
        return dst;
    }

    
    // ---------------------------------------------------------------- блоки

    /**
     * Упаковать содержимое буфера как вложенный блок (длина и данные)
     * @return новый буфер
     */
    public ByteBuffer createMarked() {
        ByteBuffer marked = new ByteBuffer();
        marked.bigEndian = bigEndian;
        return marked.putBytes(getBuffer());
    }

    /**
     * Войти во вложенный блок: прочитать его длину и запомнить конец блока
     * @return this
     */
    public ByteBuffer mark() throws OutOfBufferException {
        int start = pos;
        try {
            int len = getLength();
            need(len);
            marks.push(pos + len);
        } catch (OutOfBufferException e) {
            pos = start;
            throw e;
        }
        return this;
    }

    /**
     * Выйти из вложенного блока: курсор на конец блока. Без блока ничего не делает.
     * @return this
     */
    public ByteBuffer release() {
        Integer end = marks.poll();
        if (end != null) pos = Math.max(pos, Math.min(end, count));
        return this;
    }

    
    // ---------------------------------------------------------------- состояние

    /**
     * Сам массив буфера (не копия), ровно length() байт
     */
    public byte[] getBuffer() {
        if (data.length != count) data = Arrays.copyOf(data, count);
        return data;
    }

    /**
     * @return всего байт в буфере (блоки mark() на это не влияют)
     */
    public int length() {
        return count;
    }

    public int getPos() {
        return pos;
    }

    public ByteBuffer setPos(int pos) {
        this.pos = pos;
        return this;
    }

    /**
     * @return байт от курсора до конца (текущего блока)
     */
    public int rest() {
        return Math.max(0, limit() - pos);
    }

    /**
     * @return курсор в конце буфера (текущего блока)
     */
    public boolean isEod() {
        return pos >= limit();
    }

    public ByteBuffer clear() {
        data = new byte[32];
        count = 0;
        pos = 0;
        marks.clear();
        return this;
    }

    /**
     * Порядок байт для последующих чтений и записей
     * @param on true - старший байт вперёд, false - младший байт вперёд (по умолчанию)
     * @return this
     */
    public ByteBuffer reverse(boolean on) {
        bigEndian = on;
        return this;
    }

    /**
     * @param partSize размер части
     * @return число частей, на которые делится буфер
     */
    public int getPartsCount(int partSize) {
        return (count + partSize - 1) / partSize;
    }

    /**
     * @param index номер части с 0
     * @param partSize размер части
     * @return байты части (пустой массив за концом буфера)
     */
    public byte[] getPart(int index, int partSize) {
        int from = index * partSize;
        if (from >= count) return new byte[0];
        return copy(data, from, Math.min(count, from + partSize) - from);
    }

    
    // ---------------------------------------------------------------- текст

    /**
     * @return шестнадцатеричная строка, заглавные цифры, без разделителей
     */
    public String toHex() {
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Номер устройства: заглавные шестнадцатеричные цифры группами по четыре через '-',
     * для 6 байт 14 символов (0000-0A1B-2C3D), как их сравнивает журнал событий шлюза.
     * Должен совпадать с Toolbox.toHex(packId6(id6)) из PK4BaseDriver.getIdent: Devices.get("id:sn")
     * ищет по первой части ключ devices:device.<номер>, который Device.update пишет через toHexFormated().
     */
    public String toHexFormated() {
        return toHex().replaceAll("(.{4})(?=.)", "$1-");
    }

    /**
     * @return Base64, закодированный для URL (для параметра packet=)
     */
    public String toBase64() {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(getBuffer()), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return toHex();
    }
}
