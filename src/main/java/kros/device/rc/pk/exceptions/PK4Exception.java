/*
 * Checked exception for PK4 errors that may carry the raw packet involved; only the
 * message-and-packet constructor sets it, so getRawPacket returns null for the other three.
 */
package kros.device.rc.pk.exceptions;

import kros.device.rc.pk.library.packets.PK4RawPacket;

public class PK4Exception extends Exception
{
	private final PK4RawPacket rawPacket;

	public PK4Exception(String string)
	{
		super(string);
		rawPacket = null;
	}

	public PK4Exception(String string, PK4RawPacket rawPacket)
	{
		super(string);
		this.rawPacket = rawPacket;
	}

	public PK4Exception(Exception ex)
	{
		super(ex);
		rawPacket = null;
	}

	public PK4Exception(String string, Exception e)
	{
		super(string,e);
		rawPacket = null;
	}

	public PK4RawPacket getRawPacket()
	{
		return rawPacket;
	}

}
