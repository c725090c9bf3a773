/*
 * Subpacket with code 1299 and no parameter; the phaze argument goes into the status field.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandFirmwareOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandFirmwareOutSubpacket(int marker, int phaze) {
		super(marker, 1299, phaze, null);
	}

}
