/*
 * Builds a temporary-key command subpacket from ready text or from raw key bytes; key bytes get
 * the 0xAD byte in front, go to the parent as Windows-1251 text, and are copied back raw after
 * compiling.
 */
package kros.device.rc.pk.library.packets.out;

import java.io.UnsupportedEncodingException;

import kros.device.rc.pk.exceptions.PK4Exception;

public class PK4TemporaryKeyOutSubpacket extends PK4CommandOutSubpacket {
    private static final byte COMMAND_NAME = (byte)0xAD;

    private final byte[] temporaryKey;

    /**
     * With text only, no key is kept, so compile returns the parent's bytes unchanged.
     */
    public PK4TemporaryKeyOutSubpacket(int marker, String text) {
        super(marker, text);
        temporaryKey = null;
    }
    
    public PK4TemporaryKeyOutSubpacket(int marker, byte[] temporatyKey) {
        super(marker, makeText(temporatyKey));
        temporaryKey = temporatyKey;
    }
    
    private static String makeText(byte[] temporatyKey) {
        // An 8-byte key gives a 9-byte array: 0xAD, then the key.
        byte[] cmd = new byte[temporatyKey.length + 1];
        cmd[0] = COMMAND_NAME;
        System.arraycopy(temporatyKey, 0, cmd, 1, temporatyKey.length);
        try {
            return new String(cmd, "Windows-1251");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace(System.err);
            // On this failure the parent constructor receives null as text.
            return null;
        }
    }
    
    public byte[] getTemporaryKey() {
        return temporaryKey;
    }

    @Override
    public byte[] compile() throws PK4Exception {
        byte[] c = super.compile();
        if (temporaryKey != null) { // байты ключа, которых нет в Windows-1251, текст не сохраняет
            // The raw key overwrites the compiled bytes from offset 4 onward.
            System.arraycopy(temporaryKey, 0, c, 4, temporaryKey.length);
        }
        System.out.println("###" + c.length);
        return c;
    }
}
