package kros.device.rc.pk.library;

import java.util.Date;

import kros.common.toolbox.ByteBuffer;

/**
 * Вспомогательные функции протокола ПК4.
 */
public final class PK4Utils {

    /**
     * Шестнадцатеричная запись байт без разделителей (заглавные буквы).
     *
     * @param b байты, может быть null
     * @return строка, для null - пустая
     */
    public static String bytesToHex(byte[] b) {
        return new ByteBuffer(b).toHex();
    }

    /**
     * Количество целых секунд между двумя моментами (порядок аргументов не важен).
     */
    public static long secondsBetween(Date a, Date b) {
        return Math.abs(a.getTime() - b.getTime()) / 1000;
    }
}
