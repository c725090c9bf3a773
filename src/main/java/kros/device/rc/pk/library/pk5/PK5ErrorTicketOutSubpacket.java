package kros.device.rc.pk.library.pk5;

import kros.common.toolbox.ByteBuffer;
import kros.device.rc.pk.library.packets.out.IPK4OutSubpacket;

/**
 * Сообщение с кодом ошибки. Для отправки ПК5.
 */
public class PK5ErrorTicketOutSubpacket implements IPK4OutSubpacket {

	private final long label;

	/**
	 * Конструктор.
	 *
	 * @param label Код ошибки.
	 */
	public PK5ErrorTicketOutSubpacket(long label) {
		this.label = label;
	}

	@Override
	public byte[] compile() {
		ByteBuffer r = new ByteBuffer().putWord(8) // длина
				.putByte(0) // код сообщения
				.putDWord(label) // код ошибки
				.putByte(0); // прочие настройки
		return r.getBuffer();
	}
}
