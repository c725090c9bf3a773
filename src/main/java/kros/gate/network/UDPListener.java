/*
 * Receives UDP datagrams on one port in a background loop and starts a UDPThread for each
 * non-empty packet. The listener is registered in NetFactory's UDP listener map while it runs.
 * Like the TCP listener, it waits while the shared UDP thread count is above the configured
 * maximum. On a socket error it sleeps and then reopens the socket on the same port. stop() closes
 * the socket and interrupts the thread.
 */
package kros.gate.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import kros.common.network.UDPConnector;
import kros.common.server.settings.Settings;
import kros.common.toolbox.Log;
import kros.gate.factory.NetFactory;

public class UDPListener implements Runnable {

	public int port;
	public DatagramSocket serverSocket = null;
	private final Thread thread;

	/** Стартуем слушатель запросов по UDP
	 * @throws SocketException 
	 * 
	 */
	public UDPListener(int port) throws SocketException {
		this.port = port;
		serverSocket = new DatagramSocket(port);
		Log.log("server", "UDP:" + port).info("Starting UDP listener at port " + port + "...");
		// Registered before the thread starts, so the entry exists before the finally block in
		// run() can remove it.
		NetFactory.getInstance().getUdpListeners().put(port, this);
		thread = new Thread(this);
		thread.setName("UDPListener-" + port);
		thread.start();
		Log.log("server", "UDP:" + port).info("Started UDP listener at port " + port);
		System.out.println("Started UDP listener at port " + port);		
	}

	/** Входящий поток данных
	 * 
	 */
	@Override
	public void run() {
		try {
			while (true) {
				if (thread.isInterrupted()) {
					break;
				}
				try {
					// A fresh buffer for each datagram keeps a packet already handed to a
					// UDPThread from being overwritten by the next receive; longer datagrams are
					// truncated to this size, 8192 bytes by default.
					byte[] dataBuffer = new byte[Settings.getInstance().get("server.udp.buffersize", 8192)];
					DatagramPacket receivePacket = new DatagramPacket(dataBuffer, dataBuffer.length);
					serverSocket.receive(receivePacket);
					// Empty datagrams are dropped without starting a thread.
					if (receivePacket.getLength() > 0) {
						UDPConnector c = new UDPConnector(serverSocket, receivePacket);
						// With the default limit of 1000, this waits while 1001 or more UDP
						// threads are registered.
						while (NetFactory.getInstance().getUdpThreads().size() > Settings.getInstance().get("server.threads.max.udp", 1000)) {
							Thread.sleep(10);
						}
						new UDPThread(c);
					}
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					break;
				} catch (SocketTimeoutException | SocketException ex) {
					Log.log("server", "UDP:" + port).warn(ex, ex);
					try {
						// After a failure, for example stop() closing the socket, it waits
						// server.udp.fail.timeout ms (60000 by default) and reopens the port; an
						// interrupt during the wait restores the flag, so the loop exits at its
						// top check.
						Thread.sleep(Settings.getInstance().get("server.udp.fail.timeout", 60000));
						serverSocket = new DatagramSocket(port);
					} catch (InterruptedException | SocketException ex2) {
						if (ex2 instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
						Log.log("server", "UDP:" + port).warn(ex2, ex2);
					}
				} catch (Exception ex) {
					Log.log("server", "UDP:" + port).warn(ex, ex);
				}
			}
		} finally {
			NetFactory.getInstance().getUdpListeners().remove(port);						
		}
	}

	public DatagramSocket getServerSocket() {
		return serverSocket;
	}

	/** Остановка UDP listener
	 * 
	 */
	public void stop() {
		if (serverSocket != null) {
			serverSocket.close();
		}
		thread.interrupt();
	}

	public int getPort() {
		return port;
	}

}
