/*
 * A named outgoing channel configured from settings under "broadcast:broadcast.<name>.", which
 * forwards held envelopes through a transmitter. The constructor reads the active flag, last
 * packet time, ping period and transmitter name, builds the context, and initialises the
 * transmitter with it. After start(), a worker thread scans on each period, transmits pending
 * holds addressed to this broadcast, marks delivered ones processed, pings when idle and reports
 * status. hold() creates those holds, and the flags field keeps the actualized and suspended bits.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import kros.common.enums.ChannelType;
import kros.common.exceptions.TransmitterNotFoundException;
import kros.common.interfaces.IBroadcast;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IHold;
import kros.common.interfaces.ITransmitter;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.toolbox.Log;
import kros.envelope.interfaces.IEnvelope;
import kros.envelope.primitives.Envelope;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.factory.Transmitters;
import kros.gate.http.WebSocketToolbox;

public class Broadcast implements IBroadcast, Runnable, Serializable {

	/**
	 * Bit masks used in flags: bit 0 is actualized and bit 1 is suspended.
	 */
	private static final int FLAG_ACTUALIZED = 1;
	private static final int FLAG_SUSPENDED = 1 << 1;
	
	protected String name = "";
	protected ITransmitter transmitter = null;
	protected boolean active = true;
	protected Map<String, Object> context = new HashMap<String, Object>();
	protected Date lastPacket = new Date(0);
	/**
	 * Replaced in the constructor by a setting given in seconds, so a setting of 5 gives 5000 ms.
	 */
	protected long pingPeriod = 5 * 1000; // milliseconds
	protected Date lastStatusSendPeriod = new Date(0);
	/**
	 * Throttles the status reports sent to the gate to at most one per 30 seconds.
	 */
	protected long translationStatusSendPeriod = 30 * 1000; // 30 секунд - период отправки статуса трансляции
	protected int flags = FLAG_ACTUALIZED;
	
	private transient Thread thread = null;
	/**
	 * The worker holds this monitor for each scan and waits on it between scans.
	 */
	private final transient Object locker = new Object();

	public Broadcast(String name) throws TransmitterNotFoundException {
		this.name = name;
		active = Settings.getInstance().get("broadcast:broadcast." + name + ".active", true);
		lastPacket = Settings.getInstance().get("broadcast:broadcast." + name + ".context.connect.lastPacket", lastPacket);
		pingPeriod = Settings.getInstance().get("broadcast:broadcast." + name + ".context.connect.pingPeriod", 5L) * 1000L;
		// The transmitter is looked up by a name taken from settings; an unknown name throws
		// TransmitterNotFoundException, which list() logs before skipping that broadcast.
		transmitter = Transmitters.getInstance().getTransmitter(Settings.getInstance().get("broadcast:broadcast." + name + ".active.transmitter", ""));
		// The settings section replaces the default map, and the device and envelope handlers are
		// added under session.* keys before the transmitter sees the context.
		context = Settings.getInstance().getSection("broadcast:broadcast." + name + ".context.");
		context.put("session.deviceHandler", Devices.getInstance());
		context.put("session.envelopeHandler", Envelopes.getInstance());
		transmitter.init(context);
		// A new broadcast starts as not actualized, so signalUpdate() does nothing until
		// setActualized(true) is called.
		setActualized(false);
	}

	public static List<IBroadcast> list() {
		List<IBroadcast> list = new ArrayList<>();
		SortedSet<String> set = new TreeSet<>();
		// The text before the first dot of each key is taken as a broadcast name. For example,
		// "main.active" and "main.context.x" both give "main", and the TreeSet removes duplicates
		// and sorts the names.
		for (String key : Settings.getInstance().getSection("broadcast.").keySet()) {
			set.add(key.split("\\.")[0]);
		}
		for (String name : set) {
			try {
				list.add(new Broadcast(name));
			} catch (TransmitterNotFoundException ex) {
				Log.log("server", "broadcast-" + name).warn(ex, ex);
			}
		}
		return list;
	}

	public void update() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isActualized() {
		return (flags & FLAG_ACTUALIZED) != 0;
	}

	@Override
	public IBroadcast setActualized(boolean yes) {
		if (yes) {
			flags |= FLAG_ACTUALIZED;
		} else {
			flags &= ~FLAG_ACTUALIZED;
		}
		return this;
	}

	@Override
	public IBroadcast signalUpdate() throws Exception {
		if (this.isActualized()) {
			this.update();
		}
		return this;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean isSuspended() {
		return (flags & FLAG_SUSPENDED) != 0;
	}

	@Override
	public IBroadcast setSuspended(boolean yes) {
		if (yes) {
			flags |= FLAG_SUSPENDED;
		} else {
			flags &= ~FLAG_SUSPENDED;
		}
		return this;
	}

	@Override
	public ITransmitter getTransmitter() {
		return transmitter;
	}

	@Override
	public Map<String, Object> getContext() {
		return context;
	}

	@Override
	public void updateContext() {
		Settings.getInstance().saveSettingsSignal();			
	}
	
	@Override
	public boolean transmit(Serializable o) {
		return transmitter.transmit(o, context);
	}

	@Override
	public void run() {
		try {
			while (true) {
				synchronized (locker) {
					List<Long> done = new ArrayList<>();
					for (IHold x : DBCore.getHolds().values()) {
						if (name.equals(x.getBroadcastName())) {
							try {
								// Only unprocessed holds whose data is an envelope are sent.
								if (!x.isProcessed() && x.getData() != null && x.getData() instanceof IEnvelope) {
									boolean result = transmit(x.getData());
									if (result) {
										lastPacket = new Date(System.currentTimeMillis());
										Settings.getInstance().put("broadcast:broadcast." + name + ".context.connect.lastPacket", lastPacket);										
									}
									// A hold is finished when it was sent or when the ignoreErrors
									// option is set, and its envelope is then dropped from DBCore.
									// A failed hold without that option stays and is retried on
									// the next scan.
									if (result || Settings.getInstance().get("broadcast:broadcast." + name + ".context.options.ignoreErrors", false)) {
										done.add(x.getId());
										DBCore.getEnvelopes().remove(((Envelope)x.getData()).getId());
									}
								}
							} catch (RuntimeException ex) {
								Log.log("server", "broadcast-" + name).warn(ex, ex);
							}
						}
					}
					// Holds are marked processed only after the scan over all holds has finished.
					if (!done.isEmpty()) {
						try {
							for (final long l : done) {
								IHold x = (IHold) DBCore.getHolds().get(l);
								x.setProcessed(true);
								try {
									x.signalUpdate();
								} catch (Exception ex) {
									Log.log("server", "broadcast-" + name).warn("Terminated");
								}
							}
						} catch (Exception ex) {
							Log.log("server", "broadcast-" + name).warn(ex, ex);
						}
					}
					// Pings only when idle, because every successful send resets lastPacket. For
					// example, with a 5000 ms period and the last packet 6000 ms ago, a ping is
					// sent.
					if (System.currentTimeMillis() - lastPacket.getTime() > pingPeriod) {
						boolean result = transmitter.ping(context);
						if (result) {
							lastPacket = new Date(System.currentTimeMillis());
							Settings.getInstance().put("broadcast:broadcast." + name + ".context.connect.lastPacket", lastPacket);
						}
						// The status is only reported inside the idle branch, and at most once per
						// translationStatusSendPeriod.
						if (System.currentTimeMillis() - lastStatusSendPeriod.getTime() > translationStatusSendPeriod) {
							try {
								lastStatusSendPeriod = new Date(System.currentTimeMillis());
								WebSocketToolbox.sendSmthgToGate(WebSocketToolbox.sendTransmitterStatus(result), "Ошибка отправки статуса трансляции");
							} catch (Exception ex) {
								Log.log("WEBSocket", "broadcast-" + name).error(ex, ex);
							}
						}
					}
					// wait() releases the monitor for the scan period (default 1000 ms), and an
					// interrupt from stop() during the wait ends the loop through
					// InterruptedException.
					locker.wait(Settings.getInstance().get("server.broadcast.scan.period", 1000));
				}
				// stop() clears thread, so the loop also ends at this check.
				if (thread == null || thread.isInterrupted()) {
					break;
				}
			}
		} catch (InterruptedException e) {
		}
		Log.log("server", "broadcast-" + name).warn("Terminated");
	}

	@Override
	public Date getLastPacket() {
		return lastPacket;
	}

	@Override
	public void start() {
		// Starts at most one worker while thread is set; after stop() clears it, start() can
		// launch a new one.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
			Log.log("server", "broadcast").info("Started broadcast " + name + " (" + transmitter.getName() + ")");		
			System.out.println("Started broadcast " + name + " (" + transmitter.getName() + ")");		
		}
	}

	@Override
	public void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void hold(Serializable o) throws Exception {
		if (o instanceof IEnvelope) {
			// The envelope's device is replaced by the ident of that device's PK4 channel before
			// the envelope is held.
			IDevice dev = Devices.getInstance().get(((IEnvelope)o).getDevice());
			((IEnvelope)o).setDevice(dev.getChannel(ChannelType.PK4).getIdent());
		}
		// The hold is tagged with this broadcast's name, so the worker's scan picks it up.
		new Hold().setBroadcastName(name).setData(o).signalUpdate();
	}
	
}
