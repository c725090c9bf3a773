package kros.device.rc.pk.library.pk5;

import kros.common.exceptions.OutOfBufferException;
import kros.common.toolbox.ByteBuffer;
import kros.device.rc.pk.library.packets.out.IPK4OutSubpacket;

/**
 * Протокол пк5. ответ на сообщение.
 */
public class PK5ResultMessage implements IPK4OutSubpacket {

	private final boolean result;
	private final long label;

	/**
	 * Конструктор.
	 * @param result Результат.
	 * @param label Ид сообщения.
	 */
	public PK5ResultMessage(boolean result, long label) {
		this.result = result;
		this.label = label;
	}

	/**
	 * Конструктор.
	 * @param packet Пакет, который надо распарсить.
	 * @throws OutOfBufferException a out of buffer exception
	 */
	public PK5ResultMessage(byte[] packet) throws OutOfBufferException {
		ByteBuffer r = new ByteBuffer(packet);
		r.setPos(3);
		label = r.getDWord();
		result = r.getByte() != 0;
	}

	public boolean isResult() {
		return result;
	}

	public long getLabel() {
		return label;
	}

	@Override
	public byte[] compile() {
		ByteBuffer r = new ByteBuffer().putWord(8) // длина
				.putByte(0) // код сообщения
				.putDWord(label) // ид сообщения
				.putByte(result ? 1 : 0); // результат
		return r.getBuffer();
	}

}
