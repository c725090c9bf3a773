/*
 * Subpacket with code 3623 and status 1 carrying the given command string.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandRawOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandRawOutSubpacket(int marker, String cmd) {
		super(marker, 3623, 1, cmd);
	}

}
