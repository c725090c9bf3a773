/*
 * Subpacket with code 3623 and status 1 whose compile turns a key into a single text command.
 */
package kros.device.rc.pk.library.pk5.commands;

import kros.common.toolbox.ByteBuffer;
import kros.device.rc.pk.library.PK4Utils;

public class PK5CommandSetKeyOutSubpacket extends PK5CommandOutSubpacket {

	public PK5CommandSetKeyOutSubpacket(int marker, byte[] key) {
		super(marker, 3623, 1, key);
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
			String cmds = "";
			// Takes the key's first 32 bytes as four 8-byte pieces, written as gk1- to gk4- plus
			// hex and joined by spaces; a key shorter than 32 bytes makes arraycopy throw.
			for(int i = 0; i < 4; i++) {
				byte t[] = new byte[8];
				System.arraycopy((byte[])param, i * 8, t, 0, 8);
				String cmd = "gk" + (i + 1) + "-" + PK4Utils.bytesToHex(t);
				if(!cmds.isEmpty()) {
					cmds += " ";
				}
				cmds += cmd;
			}
			// The text always ends with ec after the four pieces.
			cmds += " ec";
			r.putWord(515).putWord(cmds.length() + 1 + 4).putZString(cmds);
			// Overwrites the leading size word, first written as 10, with the total length once
			// the body is appended.
			final byte sz[] = new ByteBuffer().putWord(r.length()).getBuffer();
			r.getBuffer()[0] = sz[0];
			r.getBuffer()[1] = sz[1];
		}
		return r.getBuffer();
	}

}
