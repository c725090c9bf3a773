/*
 * Subpacket for a section with status 0; safe selects code 1031, otherwise 1025.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandArmOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandArmOutSubpacket(int marker, int section, boolean safe) {
		super(marker, safe ? 1031 : 1025, 0, section);
	}

}
