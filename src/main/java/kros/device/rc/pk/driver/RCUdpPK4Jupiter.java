/*
 * UDP variant of the PK4 base driver. The constructor fills in the driver's identity fields, and
 * load adds a handleStandby default to the shared context. Each received datagram is passed to the
 * base class's processRawData.
 */
package kros.device.rc.pk.driver;

import java.util.Map;

import kros.common.enums.ChannelType;
import kros.common.enums.Protocol;
import kros.common.interfaces.IConnector;
import kros.common.interfaces.IReceiver;
import kros.common.network.UDPConnector;
import kros.device.rc.pk.basedriver.PK4BaseDriver;
import kros.device.rc.pk.library.PK4PacketResult;

/**
 * Драйвер, работа через протокол UDP
 *
 */
public class RCUdpPK4Jupiter extends PK4BaseDriver implements IReceiver
{
	public RCUdpPK4Jupiter()
	{
		name = "UdpPK4Jupiter";
		protocol = Protocol.UDP;
		// Strips the revision keyword markers and parses the number that remains, so this yields
		// "1.0.323"; a non-numeric remainder would throw NumberFormatException.
		version = "1.0."+Integer.parseInt("$LastChangedRevision: 323 $".replace("$LastChangedRevision:", "").replace("$", "").trim());
		description = "Драйвер ППКОП/УОО";
		ports = new int[] { 10000 };
		ssl = false;
		channelType = ChannelType.PK4;
		logName = "rc-"+name;
	}

	@Override
	public boolean load(Map<String, Object> context)
	{
		if (!super.load(context))
			return false;
		// Defaults to true when the key is absent. A present value is turned to text and parsed,
		// so anything other than "true" in any letter case becomes false, and a Boolean is written
		// back.
		boolean handleStandby = true;
		if (context.containsKey("handleStandby"))
			handleStandby = Boolean.parseBoolean(context.get("handleStandby") + "");
		context.put("handleStandby", handleStandby);
		return true;
	}

	@Override
	public boolean receive(IConnector c, Map<String, Object> context)
	{
		// Assumes the connector is a UDPConnector; any other connector type fails the cast with
		// ClassCastException.
		byte[] raw = ((UDPConnector)c).getDataPacket();
		PK4PacketResult r = processRawData(c, false, raw, context);
		return r.isOk();
	}
}
