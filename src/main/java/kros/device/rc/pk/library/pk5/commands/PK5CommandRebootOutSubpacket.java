/*
 * Subpacket with fixed code 1281, status 0 and no parameter, only the marker.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandRebootOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandRebootOutSubpacket(int marker) {
		super(marker, 1281, 0, null);
	}

}
