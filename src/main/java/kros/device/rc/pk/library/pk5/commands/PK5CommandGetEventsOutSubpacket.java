/*
 * Subpacket with code 3632 and no parameter, sent with status 1.
 */
package kros.device.rc.pk.library.pk5.commands;

public class PK5CommandGetEventsOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandGetEventsOutSubpacket(int marker) {
		super(marker, 3632, 1, null);
	}

	/**
	 * Choosing this overload sends status 2 instead.
	 */
	public PK5CommandGetEventsOutSubpacket(int marker, int stop) {
		super(marker, 3632, 2, null);
	}

}
