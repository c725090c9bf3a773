package kros.gate.network;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import kros.common.network.TCPConnector;
import kros.common.server.settings.Settings;

public class SSLConnector extends TCPConnector {

	/** Конструктор SSL соединения
	 * 
	 * @param addr IP адрес куда коннектиться
	 * @param port Порт
	 * @param timeout Таймаут соединения в мс
	 * @throws IOException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws UnrecoverableKeyException 
	 * @throws KeyManagementException 
	 */
	public SSLConnector(String addr, int port, int timeout) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		super(addr, port, Settings.getInstance().get("server.trust.store", System.getProperty("user.dir") + File.separatorChar + "conf" + File.separatorChar + "keystore.jks"), Settings.getInstance().get("server.trust.password", "password"));
		setSoTimeout(timeout);
	}

	/** Конструктор SSL соединения
	 * 
	 * @param addr IP адрес куда коннектиться
	 * @param port Порт
	 * @throws IOException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws UnrecoverableKeyException 
	 * @throws KeyManagementException 
	 */
	public SSLConnector(String addr, int port) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		this(addr, port, Settings.getInstance().get("server.tcp.timeout", 120000));
	}

}
