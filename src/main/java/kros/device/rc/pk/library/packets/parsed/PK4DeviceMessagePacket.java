package kros.device.rc.pk.library.packets.parsed;

import java.util.List;

import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;
import kros.device.rc.pk.library.packets.PK4ReplacementControlPacket;

/**
 * Сообщение от прибора.
 */
public class PK4DeviceMessagePacket extends PK4ParsedPacket {

	private final List<PK4MessageSubpacket> subpackets;
	
	/**
	 * Конструктор.
	 * @param subpackets Субпакеты сообщения.
	 * @param raw Пакет верхнего уровня.
	 * @param acceptedKey Ключ, которым пакет был расшифрован.
	 */
	public PK4DeviceMessagePacket(List<PK4MessageSubpacket> subpackets, PK4ReplacementControlPacket raw, GostKey256
			acceptedKey) {
		super(raw, acceptedKey);
		this.subpackets = subpackets;
	}

	public List<PK4MessageSubpacket> getSubpackets() {
		return subpackets;
	}

}
