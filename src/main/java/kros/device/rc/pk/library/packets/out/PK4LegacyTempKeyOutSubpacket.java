/*
 * Builds "gk" commands that pass a temporary key in numbered pieces as hex text, one piece per
 * subpacket. A second constructor takes a ready-made command string instead, in which case no key
 * piece is kept. Encoding is left to the parent command subpacket.
 */
package kros.device.rc.pk.library.packets.out;

import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.library.PK4Utils;

/**
 * Установка временного ключа для старых ПК
 */
public class PK4LegacyTempKeyOutSubpacket extends PK4IpCommandOutSubpacket {
    private static final String COMMAND_NAME = "gk";

    private final byte[] temporaryKeyChunk;
    private final int chunk;
    
    /**
     * With ready-made text the chunk number defaults to 1 and getTemporaryKeyChunk returns null.
     */
    public PK4LegacyTempKeyOutSubpacket(int marker, String text) {
        super(marker, text);
        temporaryKeyChunk = null;
        chunk = 1;
    }
    
    /**
     * The text is built before the fields are set, since super must be called first; makeText is
     * static for that reason.
     */
    public PK4LegacyTempKeyOutSubpacket(int marker, int chunk, byte[] temporaryKeyChunk) {
        super(marker, makeText(chunk, temporaryKeyChunk));
        this.temporaryKeyChunk = temporaryKeyChunk;
        this.chunk = chunk;
    }
    
    private static String makeText(int chunk, byte[] temporaryKeyChunk) {
        // Chunk 2 with a key piece gives "gk2-" followed by PK4Utils.bytesToHex of that piece.
        String cmd = COMMAND_NAME + chunk + "-" + PK4Utils.bytesToHex(temporaryKeyChunk);
        return cmd;
    }
    
    public byte[] getTemporaryKeyChunk() {
        return temporaryKeyChunk;
    }

    @Override
    public byte[] compile() throws PK4Exception {
        // Returns the inherited bytes unchanged.
        byte[] c = super.compile();
        return c;
    }
}
