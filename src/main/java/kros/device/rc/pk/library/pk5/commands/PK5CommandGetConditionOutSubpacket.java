/*
 * Subpacket with fixed code 3618, status 0 and no parameter, only the marker.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandGetConditionOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandGetConditionOutSubpacket(int marker) {
		super(marker, 3618, 0, null);
	}

}
