/*
 * Carries a received packet's bytes together with an integer checksum supplied by the caller;
 * nothing here computes or checks it.
 */
package kros.device.rc.pk.library.packets;

/**
 * Входящий пакет с контрольной суммой
 */
public class PK4CrcPacket extends PK4RawPacket {
    private final int crc;

    public PK4CrcPacket(byte[] data, int crc) {
        super(data);
        this.crc = crc;
    }

    public int getCrc() {
        return crc;
    }
}
