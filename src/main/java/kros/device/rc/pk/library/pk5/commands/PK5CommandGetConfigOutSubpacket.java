/*
 * Subpacket with code 3616 and no parameter; any positive mode sends status 1, zero or negative
 * sends 0.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandGetConfigOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandGetConfigOutSubpacket(int marker, int mode) {
		super(marker, 3616, mode > 0 ? 1 : 0, null);
	}

}
