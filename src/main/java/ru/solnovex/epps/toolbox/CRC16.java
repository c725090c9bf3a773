/*
 * Computes a 16-bit CRC (polynomial 0x1021, start value 0xFFFF, most significant bit first) over a
 * byte range that is cut short at the array end.
 */
package ru.solnovex.epps.toolbox;

public class CRC16 {
	
	public static int make(byte[] p, int pos, int len)
	{
		if (len > (p.length - pos)) {
			len = p.length - pos;
		}
		int crc = 0xffff;
		for (int c = 0; c < len; c++) {
			crc ^= (p[pos + c] & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc <<= 1;
				}
			}
		}
		return crc & 0xffff;
	}

}
