package kros.gate.network;

import kros.common.enums.Protocol;
import kros.common.interfaces.IReceiver;
import kros.common.network.TCPConnector;
import kros.gate.factory.NetFactory;
import kros.gate.factory.Receivers;

public class TCPThread implements Runnable {

	private TCPConnector sessionConnector = null;
	private final Thread thread;
	private String contextDesc;
	private volatile IReceiver currentReceiver = null;


	/** Запуск потока обработки полученных данных по TCP
	 * 
	 * @param c TCP соединение
	 */
	public TCPThread(TCPConnector c) {
		sessionConnector = c;
		NetFactory.getInstance().getTcpThreads().add(this);
		thread = new Thread(this);
		thread.setName("TCPThread-" + sessionConnector.getAddress().getHostAddress());
		thread.start();			
	}

	/** Рабочий поток
	 * 
	 */
	@Override
	public void run() {
		try {
			for (IReceiver d : Receivers.getInstance().getReceiversList()) {
				if (d.isActive() && d.getProtocol() == Protocol.TCP && binded(sessionConnector.getPort(), d)) {
					currentReceiver = d;
					if (d.receive(sessionConnector, Receivers.getContext(d.getName()))) {
						break;
					}
				}
			}
		} finally {
			NetFactory.getInstance().getTcpThreads().remove(this);
		}
	}

	/** Проверка, привязан ли Receiver к этому порту
	 * 
	 * @param port Номер порта
	 * @param d Receiver
	 * @return true, если Receiver привязан к порту
	 */
	private boolean binded(int port, IReceiver d) {
		for (int p : d.getPorts()) {
			if (port == p) {
				return true;
			}
		}
		return false;
	}

	public TCPConnector getSessionConnector() {
		return sessionConnector;
	}

	public IReceiver getCurrentReceiver() {
		return currentReceiver;
	}

}
