package kros.device.rc.pk.gost28147_89;

import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithSBox;

/**
 * Блочный шифр ГОСТ 28147-89 (режим простой замены, блок 64 бита, ключ 256 бит).
 * Работу выполняет GOST28147Engine из BouncyCastle с таблицей замен, которую передаёт GostProvider.
 */
public class GOST
{
	private final GOST28147Engine engine = new GOST28147Engine();

	/**
	 * Инициализация шифра.
	 * @param forEncryption true - шифрование, false - расшифровка
	 * @param key ключ: 8 слов по 32 бита
	 * @param sbox таблица замен: 8 строк по 16 значений (128 байт)
	 */
	public void init(boolean forEncryption, int[] key, byte[] sbox)
	{
		// слова ключа раскладываются в байты младшим байтом вперёд (как GostKey256.fromGostKey)
		byte[] bytes = new byte[key.length * 4];
		for (int i=0; i<key.length; i++)
			for (int j=0; j<4; j++)
				bytes[i*4+j] = (byte)((key[i] >> (8*j)) & 0xFF);
		engine.init(forEncryption, new ParametersWithSBox(new KeyParameter(bytes), sbox));
	}

	/**
	 * Обработка одного блока 8 байт.
	 * @return количество обработанных байт
	 */
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		return engine.processBlock(in, inOff, out, outOff);
	}
}
