/*
 * Subpacket with code 2052: the date overload sends status 1 carrying the date, the marker-only
 * one status 2.
 */
package kros.device.rc.pk.library.pk5.commands;

import java.util.Date;

public class PK5CommandGetLogOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandGetLogOutSubpacket(int marker, Date tz) {
		super(marker, 2052, 1, tz);
	}

	public PK5CommandGetLogOutSubpacket(int marker) {
		super(marker, 2052, 2, null);
	}

}
