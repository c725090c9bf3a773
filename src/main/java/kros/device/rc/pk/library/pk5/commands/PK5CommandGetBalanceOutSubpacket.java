/*
 * Subpacket with fixed code 3891, status 0 and no parameter, only the marker.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandGetBalanceOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandGetBalanceOutSubpacket(int marker) {
		super(marker, 3891, 0, null);
	}

}
