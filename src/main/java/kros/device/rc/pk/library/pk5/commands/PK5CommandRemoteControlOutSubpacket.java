/*
 * Subpacket with code 1291 and the index as parameter; status 1 when on is true, otherwise 2.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandRemoteControlOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandRemoteControlOutSubpacket(int marker, int index, boolean on) {
		super(marker, 1291, on ? 1 : 2, index);
	}

}
