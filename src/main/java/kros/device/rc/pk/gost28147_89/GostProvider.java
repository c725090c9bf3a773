/*
 * Wraps a GOST block cipher with a fixed substitution table and adds a byte-chaining step around
 * it. encrypt256 first chains each byte to the one before it and rotates it left one bit, then
 * encrypts 8-byte blocks. decrypt256 decrypts the blocks and then undoes the chaining, working
 * from the end.
 */
package kros.device.rc.pk.gost28147_89;

public class GostProvider
{
	private static final byte[][] CRY_GOST_CRYPTO_TABLE = new byte[][]
	{
		new byte[] {0x6, 0x3, 0xE, 0x0, 0xB, 0xF, 0x5, 0x1, 0xC, 0x9, 0x2, 0xD, 0x8, 0xA, 0x7, 0x4},
		new byte[] {0x1, 0x5, 0x8, 0x4, 0xE, 0xA, 0x2, 0x0, 0x7, 0x6, 0xD, 0x9, 0xB, 0xC, 0xF, 0x3},
		new byte[] {0xB, 0xC, 0x6, 0x7, 0x8, 0x3, 0xA, 0x2, 0x1, 0x0, 0xD, 0xF, 0x4, 0xE, 0x5, 0x9},
		new byte[] {0x7, 0x5, 0xB, 0x6, 0xA, 0x1, 0x8, 0x4, 0x2, 0x3, 0xD, 0xE, 0xF, 0xC, 0x9, 0x0},
		new byte[] {0x8, 0xD, 0xA, 0xB, 0xE, 0x3, 0x4, 0xC, 0x2, 0x5, 0x7, 0x6, 0x9, 0x0, 0xF, 0x1},
		new byte[] {0x7, 0x0, 0xC, 0x5, 0xA, 0x3, 0x2, 0x4, 0x9, 0xE, 0x6, 0xF, 0x8, 0x1, 0xD, 0xB},
		new byte[] {0xD, 0xA, 0xE, 0x8, 0x0, 0x2, 0x9, 0xC, 0xF, 0x7, 0xB, 0x1, 0x4, 0x3, 0x5, 0x6},
		new byte[] {0xB, 0x6, 0x1, 0x3, 0xC, 0xD, 0x2, 0x8, 0x0, 0xE, 0x9, 0x7, 0x5, 0xA, 0x4, 0xF}
	};

	public static byte[] encrypt256(byte[] source, GostKey256 key) throws Exception
	{
		// преобразование синхронизирующей серии для шифрования
		byte[] prep = new byte[source.length];
		// Works on a copy so the caller's array is left unchanged.
		System.arraycopy(source, 0, prep, 0, prep.length);
		// Byte 0 is left as it is. Each later byte is XORed with the already transformed byte
		// before it, so a change to one byte spreads to every byte that follows.
		for (int i=1; i<prep.length; i++)
		{
			prep[i] = (byte)((prep[i] ^ prep[i-1]) & 0xFF);
			prep[i] = csh_l(prep[i]);
		}

		// шифрование блоков
		byte[] out = crypt256(prep, key, true);

		return out;
	}

	public static byte[] decrypt256(byte[] source, GostKey256 key) throws Exception
	{
		// расшифровываем блоки
		byte[] out = crypt256(source, key, false);

		// обратное преобразование: сдвиг вправо и xor с предыдущим байтом
		for (int i=out.length-1; i>0; i--)
		{
			// The loop runs from the end so that out[i-1] still holds its chained value when it is
			// XORed out, which exactly reverses the encrypt step.
			out[i] = csh_r(out[i]);
			out[i] = (byte)((out[i] ^ out[i-1]) & 0xFF);
		}
		return out;
	}

	public static byte[] crypt256(byte[] source, GostKey256 key, boolean encrypt) throws Exception
	{
		GOST cipher = new GOST();
		// The flattened table from getSbox serves as the substitution box, and the key's int
		// blocks are passed directly.
		cipher.init(encrypt, key.blocks, getSbox());

		byte[] out = new byte[source.length];
		// Steps through the input in 8-byte blocks and writes each block to the same offset in
		// out, so the output length equals the input length.
		for (int i=0; i<source.length; i+=8)
			cipher.processBlock( source, i, out, i );
		return out;
	}


	private static byte TABLE_CHANGE(byte b, int pos)
	{
		byte t1 = (byte)(b & 0xF);
		byte t2 = (byte)((b >>>4) & 0xF);
		t1 = CRY_GOST_CRYPTO_TABLE[pos+1][t1];
		t2 = CRY_GOST_CRYPTO_TABLE[pos][t2];
		return (byte)((t2<<4) | t1);
	}

	/**
	 * Flattens the table row by row, so row i, entry j lands at index i*16+j of the 128 bytes.
	 */
	public static byte[] getSbox()
	{
		byte[] sbox = new byte[128];
		int pos = 0;
		for (int i=0; i<8; i++)
			for (int j=0; j<16; j++)
			{
				sbox[pos] = CRY_GOST_CRYPTO_TABLE[i][j];
				pos++;
			}
		return sbox;
	}

	private static String bin(int val)
	{
		return bin(val, 8);
	}

	private static String bin(int val, int size)
	{
		return String.format("%"+size+"s", Integer.toBinaryString(val)).replace(' ', '0');
	}

	private static String bin(long val, int size)
	{
		return String.format("%"+size+"s", Long.toBinaryString(val)).replace(' ', '0');
	}

	/** сдвиг вправо */
	private static byte csh_r(byte b)
	{
		// Rotates right by one bit, moving the low bit to the top; for example 0x03 becomes 0x81.
		int i = b & 0xFF;
		i >>>=1;
		return (byte)(i | (((b << 7) & 0xFF)));
	}

	/** сдвиг влево */
	private static byte csh_l(byte b)
	{
		// Rotates left by one bit, undoing csh_r: the top bit wraps to the bottom, so 0x81 becomes
		// 0x03. The cast drops the sign-extended high bits.
		int i = b & 0xFF;
		i = i >>> 7;
		return (byte)((b << 1) | i);
	}

}
