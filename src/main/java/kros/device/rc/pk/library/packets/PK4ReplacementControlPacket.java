/*
 * Adds the sender control value, label and protocol type read from a decrypted message to that
 * message's data. Version, noise bytes and key are copied from the source packet, so the result
 * keeps the same decryption context with new bytes.
 */
package kros.device.rc.pk.library.packets;

/**
 * Расшифрованное входящее сообщение с контрольной суммой
 */
public class PK4ReplacementControlPacket extends PK4DecryptedPacket {

    private final long senderControl;
    private final long label;
    private final int protocolType;

    public PK4ReplacementControlPacket(PK4DecryptedPacket packet, byte[] data, long senderControl, long label, int protocolType) {
        // Unlike PK4DecryptedCrcPacket, the key is taken from the source packet instead of being
        // replaced.
        super(packet, data, packet.getVersion(), packet.getNoiseBytes(), packet.getKey());
        this.senderControl = senderControl;
        this.label = label;
        this.protocolType = protocolType;
    }

    public long getSenderControl() {
        return senderControl;
    }

    public long getLabel() {
        return label;
    }

    public int getProtocolType() {
        return protocolType;
    }

    @Override
    public String toString() {
        // Appends the three extra fields to the parent's text, so the output depends on
        // PK4DecryptedPacket.toString for its leading part.
        return super.toString() + ", senderControl=" + senderControl + ", label=" + label + ", protocolType=" + protocolType;
    }
}
