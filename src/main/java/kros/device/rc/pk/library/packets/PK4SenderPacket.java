/*
 * Extends a checksum packet with sending parameters: sender id, port, protocol and flags. Only the
 * checksum is carried over from the given packet; its bytes are replaced by the data argument.
 */
package kros.device.rc.pk.library.packets;

import kros.common.enums.Protocol;

/**
 * Входящий пакет с параметрами отправки
 */
public class PK4SenderPacket extends PK4CrcPacket {
    private final long sender;
    private final int flags;
    private final int port;
    private final Protocol protocol;

    public PK4SenderPacket(PK4CrcPacket packet, byte[] data, long sender, int port, Protocol protocol, int flags) {
        // The source packet's own bytes are dropped; only its checksum survives into this object.
        super(data, packet.getCrc());
        this.sender = sender;
        this.flags = flags;
        this.port = port;
        this.protocol = protocol;
    }

    public long getSender() {
        return sender;
    }

    public int getFlags() {
        return flags;
    }

    public int getPort() {
        return port;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        // Only sender and flags are printed; port, protocol and the checksum do not appear in the
        // text.
        return "sender=" + sender + ", flags=" + flags;
    }
}
