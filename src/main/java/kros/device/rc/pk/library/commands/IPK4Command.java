package kros.device.rc.pk.library.commands;

import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.library.PK4Device;
import kros.device.rc.pk.library.PK4OutPacket;

/**
 * Interface for all commands to device.
 *
 */
public interface IPK4Command {

    /**
     * Compile out-packet.
     *
     * @param dev Device that command will be sent.
     * @return out-packet.
     * @throws PK4Exception Internal error exception.
     */
    PK4OutPacket compile(PK4Device dev) throws PK4Exception;

    /**
     * Get callback.
     *
     * @return callback, may be null.
     */
    IPK4CommandCallback getCallback();
}
