/*
 * Computes a 16-bit CRC bit by bit from initial value 0xFFFF with reflected polynomial 0xA001, as
 * in CRC-16/MODBUS, with no final XOR; an empty array yields 0xFFFF.
 */
package kros.device.rc.pk.library;

public class Crc16 {

    public static int calc(byte[] bytes) {
        int crc = 0xFFFF;
        for (int count = 0; count < bytes.length; count++) {
            int t = bytes[count] & 0xFF;
            crc = (crc ^ t) & 0xFFFF;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x01) > 0) {
                    crc = ((crc >>> 1 & 0xFFFF) ^ 0xA001) & 0xFFFF;
                } else {
                    crc = crc >>> 1 & 0xFFFF;
                }
            }
        }
        return crc;
    }
}
