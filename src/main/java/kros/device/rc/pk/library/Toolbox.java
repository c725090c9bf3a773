package kros.device.rc.pk.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import kros.common.toolbox.ByteBuffer;
import kros.device.rc.pk.gost28147_89.GostKey256;

/**
 * Работа с байтами для протокола ПК4.
 * Слова (packWord/unpackWord/unpackDWord) - младшим байтом вперёд, как в kros.common.toolbox.ByteBuffer;
 * идентификатор (packId6) - старшим байтом вперёд, как он передаётся в пакете.
 */
public final class Toolbox {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 48-битный идентификатор в 6 байт, старшим байтом вперёд.
     */
    public static byte[] packId6(long id) {
        byte[] r = new byte[6];
        for (int i = 0; i < 6; i++) {
            r[i] = (byte) (id >>> (8 * (5 - i)));
        }
        return r;
    }

    /**
     * Шестнадцатеричная запись идентификатора в форме номера прибора (ByteBuffer.toHexFormated()).
     */
    public static String toHex(byte[] b) {
        return new ByteBuffer(b).toHexFormated();
    }

    /**
     * Склеивание двух массивов: a + b.
     */
    public static byte[] append(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Копия массива в обратном порядке байт.
     */
    public static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    /**
     * 16 бит в 2 байта, младшим байтом вперёд.
     */
    public static byte[] packWord(int w) {
        return new byte[] { (byte) w, (byte) (w >>> 8) };
    }

    /**
     * 2 байта (младшим байтом вперёд) в число без знака.
     */
    public static int unpackWord(byte[] b) {
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8);
    }

    /**
     * 4 байта (младшим байтом вперёд) в число без знака.
     */
    public static long unpackDWord(byte[] b) {
        return (b[0] & 0xFFL) | ((b[1] & 0xFFL) << 8) | ((b[2] & 0xFFL) << 16) | ((b[3] & 0xFFL) << 24);
    }

    /**
     * Часть массива.
     */
    public static byte[] copy(byte[] src, int off, int len) {
        return ByteBuffer.copy(src, off, len);
    }

    /**
     * Ключ шифрования по умолчанию (32 байта).
     */
    public static byte[] defaultKeyCipher() {
        return GostKey256.DEFAULT_BYTES.clone();
    }

    /**
     * Новый случайный ключ шифрования (32 байта).
     */
    public static byte[] generateKeyCipher() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * Чтение одной строки (до LF, символы CR и LF отбрасываются). В конце потока - пустая строка.
     */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    /**
     * Чтение всего остатка потока.
     */
    public static byte[] readObject(InputStream in) throws IOException {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            r.write(buf, 0, n);
        }
        return r.toByteArray();
    }

    /**
     * Индекс первого вхождения pattern в data или -1.
     */
    public static int indexOf(byte[] data, byte[] pattern) {
        return BinaryScan.indexOf(data, pattern);
    }
}
