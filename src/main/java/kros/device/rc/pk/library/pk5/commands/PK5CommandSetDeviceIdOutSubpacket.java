/*
 * Subpacket with code 3623 and status 0 whose compile sends the id as a text command instead of a
 * raw value.
 */
package kros.device.rc.pk.library.pk5.commands;

import kros.common.toolbox.ByteBuffer;

public class PK5CommandSetDeviceIdOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandSetDeviceIdOutSubpacket(int marker, long id) {
		super(marker, 3623, 0, id);
	}

	@Override
	public byte[] compile() {
		ByteBuffer r =
			new ByteBuffer()
				.putWord(10)			// out subpacket size without body
				.putByte(0x01)
				.putDWord(marker)		// marker
				.putWord(code)			// PKT_xxx
				.putByte(status);		// status
		if(param != null) {
			// The id becomes 12 uppercase hex digits after the prefix, so 255 gives
			// gi-0000000000FF.
			String cmds = "gi-" + String.format("%012X", (Long)param);
			r.putWord(515).putWord(cmds.length() + 1 + 4).putZString(cmds);
			// Replaces the leading size word, first written as 10, with the final buffer length;
			// with no id it stays 10.
			final byte sz[] = new ByteBuffer().putWord(r.length()).getBuffer();
			r.getBuffer()[0] = sz[0];
			r.getBuffer()[1] = sz[1];
		}
		return r.getBuffer();
	}

}
