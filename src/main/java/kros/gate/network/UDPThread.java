/*
 * Dispatches one received UDP datagram to receivers on its own thread. It tries the receiver named
 * UdpRoot first, then the other active UDP receivers bound to the connector's port. The instance
 * joins NetFactory's UDP thread set before starting and leaves it when run() ends; that set is
 * what the listener's throttle counts.
 */
package kros.gate.network;

import kros.common.enums.Protocol;
import kros.common.exceptions.ReceiverNotFoundException;
import kros.common.interfaces.IReceiver;
import kros.common.network.UDPConnector;
import kros.gate.factory.NetFactory;
import kros.gate.factory.Receivers;

public class UDPThread implements Runnable {

	private final UDPConnector sessionConnector;
	private final Thread thread;
	/**
	 * Volatile so that other threads see which receiver is being tried; after run() it holds the
	 * last one tried, or null if none matched.
	 */
	private volatile IReceiver currentReceiver = null;

	/** Запуск потока обработки полученных данных по UDP
	 * 
	 * @param c UDP соединение
	 */
	public UDPThread(UDPConnector c) {
		sessionConnector = c;
		NetFactory.getInstance().getUdpThreads().add(this);
		thread = new Thread(this);
		thread.setName("UDPThread-" + sessionConnector.getAddress().getHostAddress());
		thread.start();			
	}

	/** Рабочий поток
	 * 
	 */
	@Override
	public void run() {
		try {
			IReceiver root = null;
			try {
				root = Receivers.getInstance().getReceiver("UdpRoot");
				if (root.isActive() && root.getProtocol() == Protocol.UDP && binded(sessionConnector.getPort(), root)) {
					currentReceiver = root;
					// A false result falls through to the general scan, just as when UdpRoot is
					// absent, inactive or not bound.
					if (!root.receive(sessionConnector, Receivers.getContext(root.getName()))) {
						root = null;
					}
				} else {
					root = null;
				}
			} catch (ReceiverNotFoundException ex) {
				root = null;
			}
			if (root == null) {
				for (IReceiver d : Receivers.getInstance().getReceiversList()) {
					// UdpRoot is skipped here because it was already tried; the first receiver
					// that returns true ends the scan.
					if (d.isActive() && d.getProtocol() == Protocol.UDP && !"UdpRoot".equals(d.getName()) && binded(sessionConnector.getPort(), d)) {
						currentReceiver = d;
						if (d.receive(sessionConnector, Receivers.getContext(d.getName()))) {
							break;
						}
					}
				}
			}
		} finally {
			// Removal in finally keeps the thread count right even when a receiver throws.
			NetFactory.getInstance().getUdpThreads().remove(this);
		}
	}

	/** Проверка, привязан ли Receiver к этому порту
	 * 
	 * @param port Номер UDP порта
	 * @param d Receiver
	 * @return true, если Receiver привязан к порту
	 */
	private boolean binded(int port, IReceiver d) {
		// Linear scan; a receiver with no ports never matches.
		for (int p : d.getPorts()) {
			if (port == p) {
				return true;
			}
		}
		return false;
	}

	public UDPConnector getSessionConnector() {
		return sessionConnector;
	}

	public IReceiver getCurrentReceiver() {
		return currentReceiver;
	}

}
