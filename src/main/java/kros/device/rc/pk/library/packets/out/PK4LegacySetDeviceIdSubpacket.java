/*
 * Builds the "gi-" command that sets a block id, formatting the id as hex text and letting the
 * parent command subpacket do the encoding.
 */
package kros.device.rc.pk.library.packets.out;

import kros.device.rc.pk.exceptions.PK4Exception;

/**
 * Установка ид блока для старых ПК
 */
public class PK4LegacySetDeviceIdSubpacket extends PK4IpCommandOutSubpacket {
    private static final String COMMAND_NAME = "gi-";
    
    private final long id;
    
    public PK4LegacySetDeviceIdSubpacket(int marker, long id) {
        // The id becomes 12 uppercase hex digits with leading zeros, so id 255 gives
        // "gi-0000000000FF".
        super(marker, COMMAND_NAME + String.format("%012X", id));
        this.id = id;
    }
    
    public long getId() {
        return id;
    }

    @Override
    public byte[] compile() throws PK4Exception {
        // Adds nothing to the parent's output; the bytes are those of the inherited compile.
        byte[] c = super.compile();
        return c;
    }
}
