/*
 * Holds a received sender packet with its payload replaced by the given data, keeps its sender,
 * port, protocol and flags, and adds a version, a noise byte count and a key.
 */
package kros.device.rc.pk.library.packets;

import kros.common.toolbox.ByteBuffer;

public class PK4DecryptedPacket extends PK4SenderPacket {
    private final int version;
    private final int noiseBytes;
    private final byte[] key;

    public PK4DecryptedPacket(PK4SenderPacket packet, byte[] data, int version, int noiseBytes, byte[] key) {
        super(packet, data, packet.getSender(), packet.getPort(), packet.getProtocol(), packet.getFlags());
        this.version = version;
        this.noiseBytes = noiseBytes;
        this.key = key;
    }

    public int getVersion() {
        return version;
    }

    public int getNoiseBytes() {
        return noiseBytes;
    }

    public byte[] getKey() {
        return key;
    }

    @Override
    public String toString() {
        // The key is masked, so its bytes never appear in the text form.
        return super.toString() + ", version=" + version + ", noiseBytes=" + noiseBytes + ", key=***";
    }
}
