/*
 * Holds the bytes of an incoming packet as given; PK4CrcPacket builds on it to add a checksum.
 */
package kros.device.rc.pk.library.packets;

/**
 * Сырой входящий пакет
 */
public class PK4RawPacket {
    private final byte[] data;

    public PK4RawPacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
