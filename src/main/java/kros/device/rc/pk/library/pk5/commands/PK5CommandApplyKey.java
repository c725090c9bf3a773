/*
 * Wraps one outgoing subpacket in a command; compile passes it and the target device to
 * PK4Protocol.makeIpCommandOutPacket, which builds the packet actually sent.
 */
package kros.device.rc.pk.library.pk5.commands;

import kros.device.rc.pk.exceptions.PK4Exception;
import kros.device.rc.pk.library.PK4Device;
import kros.device.rc.pk.library.PK4OutPacket;
import kros.device.rc.pk.library.PK4Protocol;
import kros.device.rc.pk.library.commands.IPK4CommandCallback;
import kros.device.rc.pk.library.commands.PK4BaseCommand;
import kros.device.rc.pk.library.packets.out.IPK4OutSubpacket;

public class PK5CommandApplyKey extends PK4BaseCommand {
	private IPK4OutSubpacket packet;
	
	public PK5CommandApplyKey(IPK4OutSubpacket packet, IPK4CommandCallback callback) {
		super(callback);
		this.packet = packet;
	}

	/**
	 * Same as the other constructor but with no callback, so null goes to the base command.
	 */
	public PK5CommandApplyKey(IPK4OutSubpacket packet) {
		super(null);
		this.packet = packet;
	}
	
	@Override
	public PK4OutPacket compile(PK4Device device) throws PK4Exception {
		return PK4Protocol.makeIpCommandOutPacket(device, packet);
	}
}
