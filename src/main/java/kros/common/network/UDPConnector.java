package kros.common.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import kros.common.enums.Protocol;
import kros.common.interfaces.IConnector;
import kros.common.toolbox.ByteBuffer;

/**
 * Удаленный UDP канал
 */
public class UDPConnector implements IConnector, AutoCloseable
{
	/**
	 * Датаграммный сокет
	 */
	private final DatagramSocket datagramSocket;

	/**
	 * Пакет данных
	 */
	private byte[] data = null;

	/**
	 * Удаленный порт
	 */
	private final int portRemote;

	/**
	 * Локальный порт
	 */
	private final int port;

	/**
	 * IP адрес
	 */
	private final InetAddress address;
	
	/**
	 * Идентификатор ресурса
	 */
	private Object resource;
	
	/**
	 * Таймаут ожидания
	 */
	private long timeout = 10000L;

	/**
	 * UDP коннектор
	 * 
	 * @param socket
	 *            Датаграммный сокет
	 * @param packet
	 *            Пакет данных
	 */
	public UDPConnector(DatagramSocket socket, DatagramPacket packet) throws IOException
	{
		datagramSocket = socket;
		port = socket.getLocalPort();
		portRemote = packet.getPort();
		address = packet.getAddress();
		data = ByteBuffer.copy(packet.getData(), 0, packet.getLength());
		resource = null;
	}

	/**
	 * UDP коннектор
	 * 
	 * @param addr
	 *            Коннекторный адрес
	 * @param port
	 *            Порт
	 * @param timeout
	 *            Таймаут ожидания ответа
	 */
	public UDPConnector(String addr, int port, int timeout) throws IOException
	{
		datagramSocket = new DatagramSocket();
		this.port = port;
		portRemote = port;
		address = InetAddress.getByName(addr);
		data = null;
		resource = null;
		this.timeout = timeout;
	}

	/**
	 * Отправка UDP данных удаленному хосту
	 * 
	 * @param sendData
	 *            Данные для отправки
	 * @param len
	 *            Длина отправляемых данных
	 */
	public void send(byte[] sendData, int len) throws IOException
	{
		DatagramPacket sendPacket = new DatagramPacket(sendData, len, address, portRemote);
		datagramSocket.send(sendPacket);
	}

	/**
	 * Получение UDP пакета
	 * 
	 * @param len
	 *            Ожидаемая длина данных
	 */
	public byte[] recv(int len) throws IOException
	{
		Timer t = null;
		if (timeout > 0)
		{
			// Закрытие сокета по истечении таймаута прерывает ожидание
			t = new Timer();
			t.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					datagramSocket.close();
				}
			}, timeout);
		}

		data = new byte[len];
		DatagramPacket receivePacket = new DatagramPacket(data, data.length);
		datagramSocket.receive(receivePacket);

		if (t != null)
			t.cancel();

		byte[] d = ByteBuffer.copy(receivePacket.getData(), 0, receivePacket.getLength());
		data = d;
		return data;
	}

	/**
	 * Получение датаграммного пакета
	 * 
	 * @return пакет
	 */
	public byte[] getDataPacket()
	{
		return data;
	}

	/**
	 * Задание датаграммного пакета
	 * 
	 * @param packet
	 *            Целевой пакет
	 */
	public void setDataPacket(byte[] packet)
	{
		data = packet;
	}

	/**
	 * Вычисление длины пакета
	 * 
	 * @return Длина пакета
	 */
	public int getDataLength()
	{
		return data.length;
	}

	/**
	 * Установка таймаута ожидания ответа
	 * 
	 * @param t
	 *            таймаут
	 */
	@Override
	public void setSoTimeout(int t) throws SocketException
	{
		datagramSocket.setSoTimeout(t);
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public Protocol getProtocol()
	{
		return Protocol.UDP;
	}

	@Override
	public InetAddress getAddress()
	{
		return address;
	}

	@Override
	public void close()
	{
		datagramSocket.close();
	}

	@Override
	public Object getResource()
	{
		return resource;
	}

	@Override
	public void setResource(Object resource)
	{
		this.resource = resource;
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}
}
