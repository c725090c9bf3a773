/*
 * Command that holds key bytes and, when compiled, hands them with the device to PK4Protocol to
 * build the set-key out packet.
 */
package kros.device.rc.pk.library.commands;

import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.library.PK4Device;
import kros.device.rc.pk.library.PK4OutPacket;
import kros.device.rc.pk.library.PK4Protocol;

/**
 * Set temporary key command.
 *
 */
public class PK4SetTemporaryKeyCommand extends PK4BaseCommand {

    private final byte[] key;

    public PK4SetTemporaryKeyCommand(byte[] key, IPK4CommandCallback cb) {
        super(cb);
        // The caller's array is kept, not copied, so changes made to it before compile reach the
        // packet.
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }

    @Override
    public PK4OutPacket compile(PK4Device dev) throws PK4Exception {
        return PK4Protocol.makeSetKeyOutPacket(dev, key);
    }
}
