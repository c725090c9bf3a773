/*
 * Common contract for outgoing subpackets: each type turns its fields into the bytes to send
 * through compile.
 */
package kros.device.rc.pk.library.packets.out;

import kros.device.rc.pk.exceptions.PK4Exception;

public interface IPK4OutSubpacket {
    byte[] compile() throws PK4Exception;
}
