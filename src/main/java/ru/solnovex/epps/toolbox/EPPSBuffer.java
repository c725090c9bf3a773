package ru.solnovex.epps.toolbox;

import java.util.Arrays;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSLogger;

/**
 * Байтовый буфер протокола ЕППС.
 * <p>
 * Запись (put*, append) всегда идёт в конец буфера и не двигает позицию чтения.
 * Чтение (get*) идёт с текущей позиции и сдвигает её; выход за конец данных -
 * {@link OutOfBufferException}.
 * <p>
 * Порядок байт - little-endian (младший байт первым). Word читается беззнаково,
 * но 0xFFFF возвращается как -1: это признак расширенной длины (за ним DWord),
 * так его проверяют EPPSPacket и EPPSFrameFactory. DWord читается беззнаково
 * (0..0xFFFFFFFF) в long: вызывающий код этого не решает, выбран самый простой вариант.
 * Строка - Word длины в байтах (0xFFFF + DWord для длинных), затем байты в кодировке
 * по умолчанию, как и у текстовых фреймов пакета.
 */
public class EPPSBuffer {

	private byte[] data;
	private int size;
	private int pos;

	public EPPSBuffer() {
		data = new byte[64];
		size = 0;
		pos = 0;
	}

	public EPPSBuffer(byte[] data) {
		this(data, 0);
	}

	/**
	 * Буфер над всем массивом (без копирования), чтение начинается с offset
	 */
	public EPPSBuffer(byte[] data, int offset) {
		this.data = data == null ? new byte[0] : data;
		this.size = this.data.length;
		this.pos = offset;
	}

	public int length() {
		return size;
	}

	/**
	 * @return данные буфера с нулевого байта, ровно length() байт
	 */
	public byte[] getBuffer() {
		return data.length == size ? data : Arrays.copyOf(data, size);
	}

	public int getPos() {
		return pos;
	}

	public EPPSBuffer setPos(int pos) {
		this.pos = pos;
		return this;
	}

	// ---------------- чтение ----------------

	private void need(int n) throws OutOfBufferException {
		if (n < 0 || pos < 0 || pos + n > size || pos + n < 0) {
			throw new OutOfBufferException("position " + pos + ", need " + n + ", length " + size);
		}
	}

	private long readLE(int n) throws OutOfBufferException {
		need(n);
		long v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (data[pos + i] & 0xFF);
		}
		pos += n;
		return v;
	}

	public int getByte() throws OutOfBufferException {
		return (int) readLE(1);
	}

	public int getWord() throws OutOfBufferException {
		int v = (int) readLE(2);
		return v == 0xFFFF ? -1 : v;
	}

	public long getDWord() throws OutOfBufferException {
		return readLE(4);
	}

	public long getLong() throws OutOfBufferException {
		return readLE(8);
	}

	public float getFloat() throws OutOfBufferException {
		return Float.intBitsToFloat((int) readLE(4));
	}

	public double getDouble() throws OutOfBufferException {
		return Double.longBitsToDouble(readLE(8));
	}

	public byte[] getBytes(int len) throws OutOfBufferException {
		if (len <= 0) {
			return new byte[0];
		}
		need(len);
		byte[] b = Arrays.copyOfRange(data, pos, pos + len);
		pos += len;
		return b;
	}

	public String getString() throws OutOfBufferException {
		long len = getWord();
		if (len == -1) {
			len = getDWord();
		}
		if (len > Integer.MAX_VALUE) {
			throw new OutOfBufferException("string length " + len);
		}
		return new String(getBytes((int) len));
	}

	// ---------------- запись ----------------

	private EPPSBuffer writeLE(long v, int n) {
		ensure(n);
		for (int i = 0; i < n; i++) {
			data[size++] = (byte) (v >>> (8 * i));
		}
		return this;
	}

	private void ensure(int n) {
		if (size + n > data.length) {
			data = Arrays.copyOf(data, Math.max(size + n, data.length * 2 + 16));
		}
	}

	public EPPSBuffer putByte(int v) {
		return writeLE(v, 1);
	}

	public EPPSBuffer putWord(int v) {
		return writeLE(v, 2);
	}

	public EPPSBuffer putDWord(long v) {
		return writeLE(v, 4);
	}

	public EPPSBuffer putLong(long v) {
		return writeLE(v, 8);
	}

	public EPPSBuffer putFloat(float v) {
		return writeLE(Float.floatToIntBits(v), 4);
	}

	public EPPSBuffer putDouble(double v) {
		return writeLE(Double.doubleToLongBits(v), 8);
	}

	/**
	 * Строка с префиксом длины; null пишется как пустая строка
	 */
	public EPPSBuffer putString(String s) {
		byte[] b = s == null ? new byte[0] : s.getBytes();
		if (b.length >= 0xFFFF) {
			putWord(0xFFFF).putDWord(b.length);
		} else {
			putWord(b.length);
		}
		return append(b);
	}

	public EPPSBuffer append(byte[] b) {
		if (b != null && b.length > 0) {
			ensure(b.length);
			System.arraycopy(b, 0, data, size, b.length);
			size += b.length;
		}
		return this;
	}

	public EPPSBuffer append(EPPSBuffer b) {
		if (b != null) {
			ensure(b.size);
			System.arraycopy(b.data, 0, data, size, b.size);
			size += b.size;
		}
		return this;
	}

	// ---------------- дамп ----------------

	/**
	 * @return шестнадцатеричный дамп данных, по 16 байт в строке: смещение, байты, ASCII
	 */
	public String dump() {
		StringBuilder sb = new StringBuilder();
		for (String line : dumpLines()) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Тот же дамп в логгер, по строке на вызов; null - без вывода
	 */
	public void dump(IEPPSLogger log) {
		if (log == null) {
			return;
		}
		for (String line : dumpLines()) {
			log.log(line);
		}
	}

	private String[] dumpLines() {
		String[] lines = new String[(size + 15) / 16];
		for (int l = 0; l < lines.length; l++) {
			StringBuilder hex = new StringBuilder();
			StringBuilder txt = new StringBuilder();
			for (int i = l * 16; i < l * 16 + 16; i++) {
				if (i < size) {
					int b = data[i] & 0xFF;
					hex.append(String.format("%02X ", b));
					txt.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else {
					hex.append("   ");
				}
			}
			lines[l] = String.format("%08X  ", l * 16) + hex + " " + txt;
		}
		return lines;
	}
}
