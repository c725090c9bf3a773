/*
 * Holds a 256-bit key as eight int blocks and converts it to and from 32 bytes, with each block
 * taking four bytes, low byte first. fromId6 derives a key from a packed ID by repeatedly
 * extending it and encrypting it with DEFAULT through GostProvider.
 */
package kros.device.rc.pk.gost28147_89;

import java.util.Arrays;

import kros.device.rc.pk.library.Crc16;
import kros.device.rc.pk.library.Toolbox;

public class GostKey256
{
	/**
	 * The constructor replaces this array with the one passed in, and stores that array without
	 * copying it.
	 */
	public int[] blocks = new int[8];

	public GostKey256(int[] blocks)
	{
		this.blocks = blocks;
	}

	public static final GostKey256 DEFAULT = new GostKey256(new int[]{0x01010101, 0x01010101, 0x01010101, 0x01010101
			, 0x01010101, 0x01010101, 0x01010101, 0x01010101});
	public static final byte[] DEFAULT_BYTES = new byte[]
			{0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,
			 0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,
			 0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01,
			 0x01,0x01,0x01,0x01,0x01,0x01,0x01,0x01};


	/**
	 * Each block is written as 8 hex digits, most significant first, so bytes 01 02 03 04 (block
	 * 0x04030201) appear as "04030201".
	 */
	public String toHex()
	{
		String hex = "";
		for (int i : blocks)
		{
			String s = Integer.toHexString(i);
			while (s.length()%8!=0)
				s = "0"+s;
			hex += s;
		}
		return hex;
	}

	/**
	 * Reads the first 32 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public static GostKey256 fromBytes(byte[] bytes)
	{
		int[] blocks = new int[8];
		int index = 0;
		for (int i=0; i<8; i++)
		{
			int b = 0;
			for (int j=0; j<4; j++)
			{
				b += ((int)bytes[index] & 0xFF) << (8*j);
				index++;
			}
			blocks[i] = b;
		}
		return new GostKey256(blocks);
	}

	public static GostKey256 fromId6(long id6) throws Exception
	{
		byte[] packet = Toolbox.packId6(id6);
		return fromId6(packet);
	}

	public static GostKey256 fromId6(byte[] packet) throws Exception
	{
		int keyPos = 0;

		// дополняем пакет CRC и байтами ключа по умолчанию, затем шифруем, пока не наберётся 32 байта
		while (packet.length<32)
		{
			int crc = Crc16.calc(packet);
			packet = Toolbox.append(packet, Toolbox.reverse(Toolbox.packWord(crc)));
			// Pads the packet to the next multiple of 8 for block encryption: a 10-byte packet
			// gets 6 bytes, and a packet that is already a multiple of 8 still gets a full 8.
			int cnt = 8 - (packet.length % 8);
			packet = Toolbox.append(Toolbox.copy(DEFAULT_BYTES, keyPos, cnt), packet);
			keyPos += cnt;
			// Encryption keeps the length, so the loop ends once the padding has reached at least
			// 32 bytes; fromBytes then uses only the first 32.
			packet = GostProvider.encrypt256(packet, DEFAULT);
		}

		return fromBytes(packet);
	}

	/**
	 * Inverse of fromBytes: block i goes to bytes 4i to 4i+3, low byte first.
	 */
	public byte[] fromGostKey()
	{
		byte[] packet = new byte[32];
		for (int i=0; i<8; i++)
			for (int j=0; j<4; j++)
				packet[i*4+j] = (byte)((blocks[i] >> (8*j)) & 0xFF);
		return packet;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof GostKey256 && Arrays.equals(blocks, ((GostKey256)obj).blocks);
	}

}
