/*
 * Subpacket with fixed code 1024, status 0 and the section as parameter.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandDisarmOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandDisarmOutSubpacket(int marker, int section) {
		super(marker, 1024, 0, section);
	}

}
