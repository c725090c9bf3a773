/*
 * Carries the header values for one outgoing packet: sender, hw, flags, version, label, protocol
 * and key. All of these are fixed at construction. Only the command marker can be changed
 * afterwards.
 */
package kros.device.rc.pk.library;

import kros.device.rc.pk.gost28147_89.GostKey256;

public class PK4PacketDescriptor {
	private final long sender;
	private final long hw;
	private final int flags;
	private final int version;
	private final long label;
	private final int protocol;
	private final GostKey256 key;
	/**
	 * Stays 0 until set. PK4Device stores this value after a successful send, and isCommandSent
	 * compares replies against it.
	 */
	private int commandMarker = 0;

	public PK4PacketDescriptor(long sender, long hw, int flags, int version, long label, int protocol, GostKey256 key) {
		this.sender = sender;
		this.hw = hw;
		this.flags = flags;
		this.version = version;
		this.label = label;
		this.protocol = protocol;
		this.key = key;
	}

	public long getSender() {
		return sender;
	}

	public long getHw() {
		return hw;
	}
	
	public int getFlags() {
		return flags;
	}

	public int getVersion() {
		return version;
	}

	public long getLabel() {
		return label;
	}

	public int getProtocol() {
		return protocol;
	}

	public GostKey256 getKey() {
		return key;
	}

	public int getCommandMarker() {
		return commandMarker;
	}

	public void setCommandMarker(int commandMarker) {
		this.commandMarker = commandMarker;
	}

	@Override
	public String toString() {
		return "PK4PacketDescriptor{" + "sender=" + sender + ", hw=" + hw + ", flags=" + flags + ", version=" + version + ", label=" + label + ", protocol=" + protocol + ", key=" + key + ", commandMarker=" + commandMarker + '}';
	}
}
