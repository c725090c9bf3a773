/*
 * Wraps an already decrypted packet with replacement bytes, a decrypted checksum and a temporary
 * key, taking version and noise bytes from the source packet.
 */
package kros.device.rc.pk.library.packets;

public class PK4DecryptedCrcPacket extends PK4DecryptedPacket {
    private final int decryptedCrc;

    public PK4DecryptedCrcPacket(PK4DecryptedPacket packet, byte[] data, int decryptedCrc, byte[] temporaryKey) {
        // The temporary key goes where PK4ReplacementControlPacket passes packet.getKey(), so this
        // object carries the new key rather than the source packet's.
        super(packet, data, packet.getVersion(), packet.getNoiseBytes(), temporaryKey);
        this.decryptedCrc = decryptedCrc;
    }

    public int getDecryptedCrc() {
        return decryptedCrc;
    }
}
