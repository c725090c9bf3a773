/*
 * Subpacket with fixed code 1288, status 0 and no parameter, only the marker.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandFactoryResetOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandFactoryResetOutSubpacket(int marker) {
		super(marker, 1288, 0, null);
	}

}
