package kros.device.rc.pk.library;

/**
 * Поиск последовательности байт в массиве.
 */
public final class BinaryScan {

    /**
     * Индекс первого вхождения pattern в data.
     *
     * @param data массив, в котором ищем
     * @param pattern искомая последовательность
     * @return индекс первого вхождения или -1, если не найдено
     */
    public static int indexOf(byte[] data, byte[] pattern) {
        if (null == data || null == pattern || pattern.length == 0) {
            return -1;
        }
        for (int i = 0; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
