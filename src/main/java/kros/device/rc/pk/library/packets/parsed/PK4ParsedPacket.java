package kros.device.rc.pk.library.packets.parsed;

import kros.device.rc.pk.gost28147_89.GostKey256;
import kros.device.rc.pk.library.packets.PK4ReplacementControlPacket;

/**
 * Базовый класс, от которого наследуемся.
 */
public class PK4ParsedPacket {

	private final PK4ReplacementControlPacket raw;
	private GostKey256 key;
	
	/**
	 * Конструктор.
	 * @param raw Пакет.
	 * @param acceptedKey Ключ, которым расшифрован.
	 */
	public PK4ParsedPacket(PK4ReplacementControlPacket raw, GostKey256 acceptedKey) {
		this.raw = raw;
		this.key = acceptedKey;
	}

	public PK4ReplacementControlPacket getRaw() {
		return raw;
	}

	public GostKey256 getKey() {
		return key;
	}
	
	@Override
	public String toString() {
		return "raw: " + raw.toString();
	}
}
