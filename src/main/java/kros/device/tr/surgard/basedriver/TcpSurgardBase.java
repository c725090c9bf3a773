/*
 * Sends alarm envelopes to a remote receiver over a TCP or SSL socket as text packets, each ending
 * in a delimiter character and answered by a single acknowledgement byte. All per-session state
 * lives in the caller's context map: configuration keys, the open connector, the last ping and
 * last packet times, and the log context. The transmit and ping methods both call connect, then
 * sendPacket, then readAck, and drop the stored connector when an I/O error occurs so that the
 * next call reconnects. convert builds the packet text from a header, the object id, the event's
 * contact id, and an area and zone field.
 */
package kros.device.tr.surgard.basedriver;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kros.common.enums.BroadcastType;
import kros.common.enums.ChannelType;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.exceptions.ParameterNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IDeviceHandler;
import kros.common.interfaces.ITransmitter;
import kros.common.network.TCPConnector;
import kros.common.network.TRPrototype;
import kros.common.primitives.Parameter;
import kros.common.toolbox.Log;
import kros.common.toolbox.SortedProperties;
import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;

public class TcpSurgardBase extends TRPrototype implements ITransmitter {
	
	private static final int MAX_TRIES = 30;
	private static final String PING_PACKET = "1011           @    ";
	private static final char PACKET_DELIMITER = 0x0014;
	private static final byte PACKET_ACK = 0x06;

	/**
	 * Holds the last due time in milliseconds for each standby or periodical test, keyed by log
	 * context plus device. It is shared by every call on this instance, so access is synchronized.
	 */
	private final Map<Object, Long> testDelays = new HashMap<Object, Long>();
	
	int timeout = 120000;
	
	public TcpSurgardBase() {
		name = "TcpSurgard";
		description = "Трансляция данных по протоколу TCP Surgard";
		version = "1.0." + Integer.parseInt("$LastChangedRevision: 7374 $".replace("$LastChangedRevision:", "").replace("$", "").trim());
		logName = "tr-" + name;
		protect = false;
		active = false;
	}
	
	@Override	
	public boolean init(Map<String, Object> context) {
		// For every event code with no "event.<code>" entry, adds a default entry in the
		// "blocked,contactId,message" form that convert later splits on commas.
		SortedProperties cc = new SortedProperties(context, null);
		for (Event e : Event.values()) {
			if (!cc.containsKey("event." + e.getCode())) {
				cc.put("event." + e.getCode(), "" + e.isBlocked() + "," + e.getContactId() + "," + e.getMessage());
			}
		}
		// A blocked transmitter refuses to initialise. transmit and ping also return true early
		// when this option is set.
		if (cc.get("options.block", false)) {
			return false;
		}
		// Stores the configured timeout in the field. connect reads "connect.timeout" from the
		// context itself.
		timeout = cc.get("connect.timeout", 120000);
		
		cc.put("session.logName", logName);
		cc.put("session.logContext", name);
		
		return true;
	}
	
	@Override
	public boolean load(Map<String, Object> context) {
		return true;
	}

	@Override
	public void unload(Map<String, Object> context) {
		SortedProperties cc = new SortedProperties(context, null);
		// Closes the session connector only if it exists and is still connected.
		TCPConnector c = (TCPConnector)cc.get("session.connector");
		if (c != null && c.isConnected()) {
			c.close();
		}		
	}

	@Override
	public boolean transmit(Object data, Map<String, Object> context) {
		SortedProperties cc = new SortedProperties(context, null);
		if (cc.get("options.block", false)) {
			return true;
		}

		long testPeriod = 0;
		if (context.containsKey("options.period")) {
			// The period is configured in seconds and is read through its string form, so any
			// value type that prints as a number works. For example, 60 becomes 60000 ms.
			testPeriod = (Long.parseLong((context.get("options.period") + "")) * 1000);
		}

		boolean result;
		TCPConnector c = null;
		try {
			c = connect(context);
			IEnvelope envelope = (IEnvelope)data;
			
			// Отправка пакета
			Log.log(logName, getLogContext(context)).debug("Preparing: " + envelope.getEvent().getCode() + " " + envelope.toString());
			try {
				boolean skip = false;
				// Throttles test events per device. The first test is sent and its time is
				// recorded. Later tests are skipped until the stored time plus the period has
				// passed, and then the stored time advances by exactly one period. With a 60 s
				// period and a first send at t=0, a test at t=30 is skipped, one at t=70 is sent
				// and stores 60, and the next is due after t=120.
				if (envelope.getEvent() == Event.STANDBY || envelope.getEvent() == Event.PERIODICAL_TEST) {
					if (testPeriod > 0) {
						String key = getLogContext(context) + " " + envelope.getDevice();
						synchronized (testDelays) {
						if (!testDelays.containsKey(key)) {
							testDelays.put(key, System.currentTimeMillis());
						} else {
							long nextSend = testDelays.get(key).longValue() + testPeriod; 
							if (nextSend > System.currentTimeMillis()) {
								Log.log(logName, getLogContext(context)).debug("Skipping standby untill " + new Date(nextSend) + ": " + envelope); 
								skip = true;
							} else {
								testDelays.put(key, nextSend);
							}
						}
						}
					}
				}
				if (!skip) {
					String packet = convert(envelope, context);
					// A null packet means the event is blocked or conversion failed. Returning
					// true keeps the caller from treating it as undelivered.
					if (null == packet) {
						Log.log(logName, getLogContext(context)).debug("Skipping blocked or invalid packet with id: " + envelope.getId() + ", Envelope: " + envelope.toString());
						result = true;
					} else {
						Log.log(logName, getLogContext(context)).debug("Sending packet: " + packet);
						
						sendPacket(context, packet);
						
						// With a false result the packet is only logged as failed. The connection
						// stays open and the last packet time is still updated.
						result = readAck(context);
						
						cc.put("connect.lastPacket", new Date(System.currentTimeMillis()));
					}
					Log.log(logName, getLogContext(context)).debug(result ? "Packet delivered" : "Packet delivery failed");
				} else {
					// Skipped test events also count as delivered.
					result = true;
				}
			} catch (Exception ex) {
				// Any failure after connecting drops the connector, so the next transmit opens a
				// fresh one.
				disconnect(context);
				Log.log(logName, getLogContext(context)).debug(ex, ex);
				result = false;
			}
		} catch (IOException ex) {
			result = false;
			if (c != null) {
				c.close();
			}
			cc.remove("session.connector");
			Log.log(logName, getLogContext(context)).warn(ex, ex);
		} catch (CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException
				| KeyStoreException | KeyManagementException e0) {
			result = false;
			Log.log(logName, getLogContext(context)).warn(e0, e0);
		}
		return result;
	}
	
	public String convert(IEnvelope envelope, Map<String, Object> context) {
		try {
			// Applies the configured "blocked,contactId,message" triple to the event. Event is an
			// enum, so these values are stored on the shared constant for every envelope with that
			// event.
			if (context.containsKey("event." + envelope.getEvent().getCode())) {
				String[] event = ((String)context.get("event." + envelope.getEvent().getCode())).split(",");
				envelope.getEvent().setBlocked(Boolean.parseBoolean(event[0]));
				envelope.getEvent().setContactId(event[1]);
				envelope.getEvent().setMessage(event[2]);
			}
			
			if (envelope.isBlocked() || envelope.getEvent().isBlocked()) {
				return null;
			}
	
			// Reuses the oid already stored on the device's CID channel. Otherwise it derives one
			// from the device number, or from the device id when the number is not numeric.
			IDevice dev = ((IDeviceHandler)context.get("session.deviceHandler")).get(envelope.getDevice());
			long oid;
			try {
				oid = (long)dev.getChannel(ChannelType.CID).getParameter("oid");
			} catch (ChannelNotFoundException | ParameterNotFoundException e) {
				try {
					oid = Long.parseLong(dev.getNumber());
				} catch (Exception ex) {
					oid = dev.getId();
				}
				// Increments the candidate until no CID channel holds it, so each device gets a
				// distinct oid. For example, if 1005 is taken the oid becomes 1006. The result is
				// then saved on a new CID channel.
				while (!((IDeviceHandler)context.get("session.deviceHandler")).find(ChannelType.CID, new Parameter("oid", oid)).isEmpty()) {
					oid++;
				}
				IChannel c = dev.addChannel()
					.setType(ChannelType.CID)
					.signalUpdate();
				c.setParameter("oid", oid);
			}
	
			String packet;
			String header = createHeader(envelope, context);
			// The length check guarantees that the character at index 3 exists before the
			// substring is taken.
			if (envelope.getEvent() == Event.SIM_CARD && envelope.getValue().toString().length() >= 4 && envelope.getValue().toString().startsWith("SIM")) {
				// The character after "SIM" is the card number
				packet = header + oidToStr(oid, context) + envelope.getEvent().getContactId() + "0000" + envelope.getValue().toString().substring(3, 4);
			} else if ((envelope.getEvent() == Event.COLLECTOR_ON || envelope.getEvent() == Event.COLLECTOR_OFF) && envelope.getValue().toString().length() >= 1) {
				// Collector events send the first character of the value in the last position
				// instead of an area and zone.
				packet = header + oidToStr(oid, context) + envelope.getEvent().getContactId() + "0000" + envelope.getValue().toString().substring(0, 1);
			} else {
				int zone = envelope.getSensor();
				// Arm and disarm events report the user number in the zone field, or 0 when the
				// user is missing or not an Integer.
				if (envelope.getEvent().isArm() || envelope.getEvent().isDisarm()) {
					if (envelope.getUser() == null) {
						zone = 0;
					} else {
						if (envelope.getUser() instanceof Integer) {
							zone = (int)envelope.getUser();
						} else {
							zone = 0;
						}
					}
					
				}			
				packet = header + oidToStr(oid, context) + envelope.getEvent().getContactId() + areaToStr(envelope.getSection()) + zoneToStr(zone);
			}
			// Signals a device update so that any new CID channel or changed data is published.
			dev.signalUpdate();
			return packet;
		} catch (Exception e) {
			Log.log((String)context.get("session.logName"), (String)context.get("session.logContext")).warn(e, e);
			return null;
		} 
		
	}
	
	protected String createHeader(IEnvelope envelope, Map<String, Object> context) {
		return "5011 18";
	}
	
	protected String oidToStr(long oid, Map<String, Object> context) {
		return null;
	}
	
	protected String areaToStr(int area) {
		// Pads to two digits and clamps negative values to 0. Larger values are not truncated: 3
		// gives "03" and 123 gives "123".
		return String.format("%02d", area < 0 ? 0 : area);
	}
	
	protected String zoneToStr(int zone) {
		// Pads to three digits and clamps negative values to 0: 7 gives "007" and -5 gives "000".
		return String.format("%03d", zone < 0 ? 0 : zone);
	}
	
	@Override
	public boolean ping(Map<String, Object> context) {
		SortedProperties cc = new SortedProperties(context, null);
		if (cc.get("options.block", false)) {
			return true;
		}
		
		// The ping period is in seconds and the last ping time is in milliseconds. With a 5 s
		// period and a last ping 3000 ms ago, the call returns true without sending.
		int pingPeriod = cc.get("connect.pingPeriod", 5);
		long lastPing = cc.get("connect.lastPing", 0L);
		if (lastPing > 0 && System.currentTimeMillis() - lastPing < pingPeriod * 1000L) {
			return true;
		} else {
			// The time is recorded before the attempt, so a failed ping also waits a full period
			// before the next try.
			cc.put("connect.lastPing", System.currentTimeMillis());
		}
		
		boolean result;
		TCPConnector c = null;
		try {
			c = connect(context);
			try {
				sendPacket(context, PING_PACKET);
				result = readAck(context);
				Log.log(logName, getLogContext(context)).debug(result ? "PING Packet delivered" : "PING Packet delivery failed");
				cc.put("connect.lastPacket", new Date(System.currentTimeMillis()));
			} catch (IOException ex) {
				disconnect(context);
				result = false;
				Log.log(logName, getLogContext(context)).debug(ex, ex);
			}
		} catch (IOException ex) {
			result = false;
			if (c != null) {
				c.close();
			}
			cc.remove("session.connector");
			Log.log(logName, getLogContext(context)).warn("Connection error to " + getLogContext(context) + ": " + ex);
		} catch (CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException
				| KeyStoreException | KeyManagementException e0) {
			result = false;
			Log.log(logName, getLogContext(context)).warn(e0, e0);
		}
		return result;
	}
	
	private void sendPacket(Map<String, Object> context, String packet) throws IOException {
		SortedProperties cc = new SortedProperties(context, null);
		// In test mode nothing is written, so the connector may be null here.
		if (!cc.get("options.test", false)) {
			((TCPConnector)cc.get("session.connector")).writeString(packet + PACKET_DELIMITER);
		}
	}
	
	private boolean readAck(Map<String, Object> context) throws IOException {
		SortedProperties cc = new SortedProperties(context, null);
		boolean result;
		if (!cc.get("options.test", false) && !cc.get("options.noack", false)) {
			// Blocks for at most the socket timeout that connect set, and succeeds only if the
			// first byte read is the ACK value.
			result = ((TCPConnector)cc.get("session.connector")).readByte() == PACKET_ACK;
		} else {
			result = true;
		}
		return result;
	}
	
	private String getTargetName(String host, int port) {
		if (host == null || host.isEmpty() || "null".equals(host)) {
			return null;
		} else {
			return host + ":" + port;
		}
	}

	@Override
	public boolean isAccepted(BroadcastType data, Map<String, Object> context) {
		return (BroadcastType.Envelope == data);
	}
	
	private String getLogContext(Map<String, Object> context) {
		SortedProperties cc = new SortedProperties(context, null);
		// Rewrites "session.logContext" on each call as "address:port", with "/SSL" added for SSL
		// connections. The defaults give "localhost:33333".
		String address = cc.get("connect.address", "localhost");
		boolean ssl = cc.get("connect.ssl", false);
		int port = cc.get("connect.port", 33333);
		cc.put("session.logContext", address + ":" + port + (ssl ? "/SSL" : ""));
		return (String)cc.get("session.logContext");
	}
	
	private void disconnect(Map<String, Object> context) {
		SortedProperties cc = new SortedProperties(context, null);
		TCPConnector tcp = (TCPConnector)cc.get("session.connector");
		// In test mode the stored connector is left in place.
		if (!cc.get("options.test", false)) {
			if (tcp != null && tcp.isConnected()) {
				tcp.close();
			}
			cc.remove("session.connector");
		}
	}
	
	private TCPConnector connect(Map<String, Object> context) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyManagementException, CertificateException {
		SortedProperties cc = new SortedProperties(context, null);
		TCPConnector tcp = (TCPConnector)cc.get("session.connector");
		
		if (!cc.get("options.test", false)) {
			// Opens a new connector only when there is none or the stored one has closed.
			// Otherwise the existing session is reused. In test mode whatever is stored is
			// returned, which may be null.
			if (tcp == null || !tcp.isConnected()) {
				String address = cc.get("connect.address", "localhost");
				boolean ssl = cc.get("connect.ssl", false);
				int port = cc.get("connect.port", 33333);
				int timeout = cc.get("connect.timeout", 120000);
	
				if (!ssl) {
					tcp = new TCPConnector(address, port);
				} else {
					// For SSL, the key store path and password come from the context, and each
					// defaults to an empty string.
					tcp = new TCPConnector(address, port,
						cc.get("connect.keyStorePath", ""), 
						cc.get("connect.keyStorePassword", ""));
				}
				tcp.setSoTimeout(timeout);
				cc.put("session.connector", tcp);
			}
		}			
		return tcp;
	}
}
