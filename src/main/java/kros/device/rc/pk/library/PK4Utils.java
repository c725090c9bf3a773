package kros.device.rc.pk.library;

import java.util.Date;

/**
 * Вспомогательные функции протокола ПК4.
 */
public final class PK4Utils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Шестнадцатеричная запись байт без разделителей (заглавные буквы).
     *
     * @param b байты, может быть null
     * @return строка, для null - пустая
     */
    public static String bytesToHex(byte[] b) {
        if (null == b) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(HEX[(x >> 4) & 0x0F]).append(HEX[x & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Количество целых секунд между двумя моментами (порядок аргументов не важен).
     */
    public static long secondsBetween(Date a, Date b) {
        return Math.abs(a.getTime() - b.getTime()) / 1000;
    }
}
