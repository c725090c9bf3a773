package kros.device.rc.pk.library.packets.out;

import java.nio.ByteBuffer;

/**
 * Информация о том, что раньше принятое сообщение невозможно расшифровать
 */
public class PK4ErrorTicketOutSubpacket implements IPK4OutSubpacket {
    @Override
    public byte[] compile() {
        ByteBuffer r = ByteBuffer.wrap(new byte[2]);
        r.put((byte) 0);
        r.put((byte) 5);
        return r.array();
    }
}
