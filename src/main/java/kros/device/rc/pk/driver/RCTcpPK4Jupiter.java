/*
 * Receives PK4-protocol frames over one TCP connection in a polling loop. Bytes build up in a
 * 4096-byte buffer, and each frame ending in the protocol tail bytes is cut out and passed to the
 * base driver's processRawData. The first device that a processed frame returns identifies the
 * connection. After that, the socket closes when the device turns invalid or stays silent past the
 * idle limit; before that, the limit counts from the connection's start.
 */
package kros.device.rc.pk.driver;

import java.io.EOFException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Map;

import kros.common.enums.ChannelType;
import kros.common.enums.Protocol;
import kros.common.interfaces.IConnector;
import kros.common.interfaces.IReceiver;
import kros.common.network.TCPConnector;
import kros.common.toolbox.Log;
import kros.device.rc.pk.basedriver.PK4BaseDriver;
import kros.device.rc.pk.library.BufferedTcpReader;
import kros.device.rc.pk.library.PK4Device;
import kros.device.rc.pk.library.PK4PacketResult;
import kros.device.rc.pk.library.PK4Protocol;
import kros.device.rc.pk.library.PK4Utils;

public class RCTcpPK4Jupiter extends PK4BaseDriver implements IReceiver
{
	/**
	 * Limit compared with PK4Utils.secondsBetween results, for both identified and unidentified
	 * clients.
	 */
	private static final long MAX_IDLE_TIME = 140;

	public RCTcpPK4Jupiter()
	{
		name = "TcpPK4Jupiter";
		protocol = Protocol.TCP;
		// Strips the revision keyword markers, leaving "323", so the version becomes "1.0.323".
		version = "1.0." + Integer.parseInt("$LastChangedRevision: 323 $".replace("$LastChangedRevision:", "").replace("$", "").trim());
		description = "Драйвер ППКОП/УОО";
		ports = new int[] { 10000 };
		ssl = false;
		channelType = ChannelType.PK4;
		logName = "rc-"+name;
		active = false;
	}

	@Override
	public boolean load(Map<String, Object> context)
	{
		if (!super.load(context))
			return false;
		// Defaults to true; a present value other than "true" (any case), including null rendered
		// as "null", parses to false.
		boolean handleStandby = true;
		if (context.containsKey("handleStandby"))
			handleStandby = Boolean.parseBoolean(context.get("handleStandby") + "");
		// Stores a Boolean back, so later readers of the context always find the key.
		context.put("handleStandby", handleStandby);
		return true;
	}

	@Override
	public boolean receive(IConnector connector, Map<String, Object> context)
	{
		long maxIdleTime = MAX_IDLE_TIME;
		BufferedTcpReader br = new BufferedTcpReader(4096);
		PK4Device device = null;
		Date startTs = new Date();
		try
		{
			while (true)
			{
				// A full buffer with no tail can never yield a frame, so the exception below logs
				// an error and ends the loop.
				if (br.freeSpace()<1)
					throw new Exception("Buffer overflow");

				// check device validation and timeout
				if (null!=device)
				{
					if (!device.isValid())
					{
						Log.log(logName, name).warn(device.getId()+": reconnected");
						((TCPConnector)connector).close();
						return true;
					}
					long diff = PK4Utils.secondsBetween(new Date(), device.getLastPacketTs());
					if (diff > maxIdleTime)
					{
						Log.log(logName, name).warn(device.getId()+": disconnected by timeout");
						((TCPConnector)connector).close();
						return true;
					}
				}
				else if (PK4Utils.secondsBetween(new Date(), startTs) > maxIdleTime)
				{
					Log.log(logName, name).warn("unidentified client disconnected by timeout");
					((TCPConnector)connector).close();
					return true;
				}

				int avail = ((TCPConnector)connector).available();
				// Sleeps only if nothing arrived and no complete frame is already buffered, so
				// buffered frames keep being drained.
				if (avail<1 && br.indexOf(PK4Protocol.PACKET_TAIL_BYTES)<0)
				{
					Thread.sleep(1000);
					continue;
				}

				// check buffer freespace
				if (avail > br.freeSpace())
					avail = br.freeSpace();

				// read data
				byte[] data = ((TCPConnector)connector).readData(avail);
				br.append(data);

				int index = br.indexOf(PK4Protocol.PACKET_TAIL_BYTES);
				if (index < 0)
					continue;

				// parse raw data from buffer
				byte[] raw = br.extract(index);
				// Passes true until a device is identified.
				PK4PacketResult r = processRawData(connector, null==device, raw, context);
				// Keeps only the first device; devices from later frames are ignored.
				if (r.getDevice()!=null && device==null)
					device = r.getDevice();
			}
		}
		catch (SocketTimeoutException | EOFException ex)
		{
			Log.log(logName, name).warn(ex);
		}
		catch (Exception ex)
		{
			Log.log(logName, name).error(ex, ex);
		}
		// Returns true on every exit path, including errors.
		return true;
	}
}
