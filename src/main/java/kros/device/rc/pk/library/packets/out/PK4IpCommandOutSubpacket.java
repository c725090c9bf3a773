/*
 * Wraps a command subpacket so that its text always starts with the prefix "00000 ".
 */
package kros.device.rc.pk.library.packets.out;

/**
 * Команда по ip, начинающаяся с "00000 "
 */
public class PK4IpCommandOutSubpacket extends PK4CommandOutSubpacket {
    public PK4IpCommandOutSubpacket(int marker, String text) {
        super(marker, "00000 " + text);
    }
}
