/*
 * Accepts TCP connections, optionally over SSL, on one port and hands each one to a new TCPThread.
 * The accepting runs on a listener thread that the constructor starts. Before starting a worker,
 * the accept loop waits while NetFactory's shared TCP thread set holds more than the configured
 * maximum. When the loop ends, it removes this port's entry from the listener registry. stop()
 * closes the socket and interrupts the thread to end the loop.
 */
package kros.gate.network;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;

import kros.common.network.TCPConnector;
import kros.common.server.settings.Settings;
import kros.common.toolbox.Log;
import kros.gate.factory.NetFactory;

public class TCPListener implements Runnable {

	private final int port;
	private final ServerSocket serverSocket;
	/**
	 * Last accepted socket; it is overwritten on each accept and read only inside run().
	 */
	private Socket clientSocket;
	private final Thread thread;
	private final boolean ssl;

	/** Стартуем слушатель запросов по TCP(SSL)
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws KeyManagementException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 * @throws UnrecoverableKeyException 
	 * @throws CertificateException 
	 */
	public TCPListener(int port, boolean ssl) throws IOException, SQLException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException {
		this.ssl = ssl;
		this.port = port;
		if (ssl) {
			// Key material comes from server.trust.store, which defaults to conf/keystore.jks
			// under the working directory, with its password taken from server.trust.password.
			serverSocket = TCPConnector.createSSLServerSocket(port, Settings.getInstance().get("server.trust.store", System.getProperty("user.dir") + File.separatorChar + "conf" + File.separatorChar + "keystore.jks"), Settings.getInstance().get("server.trust.password", "password"));		
		} else {
			serverSocket = new ServerSocket(port);			
		}
		Log.log("server", "TCP:" + port).info("Starting TCP" + (ssl ? "/SSL" : "") + " listener at port " + port + "...");		
		// The thread field is assigned before start so that run() can poll this thread's interrupt
		// flag.
		thread = new Thread(this);
		thread.setName("TCP" + (ssl ? "/SSL" : "") + "Listener-" + port);
		thread.start();
		Log.log("server", "TCP:" + port).info("Started TCP" + (ssl ? "/SSL" : "") + " listener at port " + port);		
		System.out.println("Started TCP" + (ssl ? "/SSL" : "") + " listener at port " + port);		
	}

	/** Входящий поток данных
	 * 
	 */
	@Override
	public void run() {
		try {
			while (true) {
				// The flag is checked only between accepts; a blocked accept is released by stop()
				// closing the socket.
				if (thread.isInterrupted()) {
					break;
				}
				try {
					clientSocket = serverSocket.accept();
					TCPConnector c = new TCPConnector(clientSocket);
					// This is back-pressure: with the default limit of 1000, it waits while 1001
					// or more TCP threads are registered and goes on once 1000 or fewer remain.
					while (NetFactory.getInstance().getTcpThreads().size() > Settings.getInstance().get("server.threads.max.tcp", 1000)) {
						Thread.sleep(10);
					}
					new TCPThread(c);
				} catch (InterruptedException ex) {
					// Restores the flag that sleep cleared, then leaves the loop.
					Thread.currentThread().interrupt();
					break;
				} catch (SocketTimeoutException | SocketException ex) {
					Log.log("server", "TCP" + (ssl ? "/SSL" : "") + ":" + port).warn(ex, ex);
				} catch (Exception ex) {
					Log.log("server", "TCP" + (ssl ? "/SSL" : "") + ":" + port).warn(ex, ex);
				}
			}
		} finally {
			// Runs however the loop ends, including when an unchecked exception is thrown.
			NetFactory.getInstance().getTcpListeners().remove(port);			
		}
	}

	/** Остановка TCP listener
	 * 
	 */
	public void stop() {
		try {
			// Closing first makes a blocked accept throw, so run() gets back to its interrupt
			// check.
			serverSocket.close();
		} catch (IOException ex) {
			Log.log("server", "TCP" + (ssl ? "/SSL" : "") + ":" + port).error(ex, ex);
		}
		thread.interrupt();
	}

	public boolean isSsl() {
		return ssl;
	}

	public int getPort() {
		return port;
	}

}
