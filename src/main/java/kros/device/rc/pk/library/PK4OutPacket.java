/*
 * Pairs the encoded bytes of an outgoing packet with its descriptor; PK4Device sends the bytes and
 * reads the command marker from the descriptor.
 */
package kros.device.rc.pk.library;

public class PK4OutPacket {
	private final byte[] data;
	private final PK4PacketDescriptor descriptor;
	
	public PK4OutPacket(PK4PacketDescriptor descriptor, byte[] data) {
		this.data = data;
		this.descriptor = descriptor;
	}
	
	public byte[] getData() {
		return data;
	}

	public PK4PacketDescriptor getDescriptor() {
		return descriptor;
	}
}
