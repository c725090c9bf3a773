/*
 * Serializes a command out subpacket into bytes. It writes a header of size, a 0x01 byte, marker,
 * command code and status, then appends one typed element chosen by the parameter's runtime class.
 * The leading size word is then overwritten with the final length.
 */
package kros.device.rc.pk.library.pk5.commands;

import java.util.Date;

import kros.common.toolbox.ByteBuffer;
import kros.device.rc.pk.library.packets.out.IPK4OutSubpacket;

public class PK5CommandOutSubpacket implements IPK4OutSubpacket {
	protected final int marker;
	protected final int code;
	protected final int status;
	protected final Object param;
	
	public PK5CommandOutSubpacket(int marker, int code, int status, Object param) {
		this.marker = marker;
		this.code = code;
		this.status = status;
		this.param = param;
	}
	
	public int getMarker() {
		return marker;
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
		// Only String, Integer and Date append an element. Any other non-null parameter appends
		// nothing, and the size is rewritten as 10.
		if(param != null) {
			if(param instanceof String) {
				// The length counts the text, its zero terminator and the four bytes of type codes
				// plus length word. For example, "abc" gives 3 + 1 + 4 = 8, for a subpacket of 18
				// bytes.
				r.putByte(0x02).putByte(0x03).putWord(((String)param).length() + 1 + 4).putZString((String)param);
			} else if(param instanceof Integer) {
				r.putByte(0x01).putByte(0x02).putWord(5).putByte((Integer)param);
			} else if(param instanceof Date) {
				// Dates are sent as whole seconds since the epoch, from getTime() divided by 1000.
				r.putByte(0x04).putByte(0x01).putWord(8).putDWord(((Date)param).getTime() / 1000);
			}
			// overwrite the size field with the full length
			final byte sz[] = new ByteBuffer().putWord(r.length()).getBuffer();
			r.getBuffer()[0] = sz[0];
			r.getBuffer()[1] = sz[1];
		}
		return r.getBuffer();
	}
}
