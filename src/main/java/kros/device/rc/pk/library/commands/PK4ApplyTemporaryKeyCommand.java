/*
 * Command that carries no data of its own; compile asks PK4Protocol to build the apply-key out
 * packet for the given device.
 */
package kros.device.rc.pk.library.commands;

import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.library.PK4Device;
import kros.device.rc.pk.library.PK4OutPacket;
import kros.device.rc.pk.library.PK4Protocol;

/**
 * Apply temporary key request.
 *
 */
public class PK4ApplyTemporaryKeyCommand extends PK4BaseCommand {

    public PK4ApplyTemporaryKeyCommand(IPK4CommandCallback cb) {
        super(cb);
    }

    /**
     * Without a callback, getCallback returns null for this command.
     */
    public PK4ApplyTemporaryKeyCommand() {
        super(null);
    }

    @Override
    public PK4OutPacket compile(PK4Device dev) throws PK4Exception {
        return PK4Protocol.makeApplyKeyOutPacket(dev);
    }

}
