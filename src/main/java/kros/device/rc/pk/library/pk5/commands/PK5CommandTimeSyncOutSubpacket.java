/*
 * Subpacket with code 3625 and status 0 whose parameter is a timestamp taken at construction time.
 */
package kros.device.rc.pk.library.pk5.commands;

import java.sql.Timestamp;

public class PK5CommandTimeSyncOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandTimeSyncOutSubpacket(int marker) {
		super(marker, 3625, 0, new Timestamp(System.currentTimeMillis()));
	}

}
