package kros.common.network;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import kros.common.enums.Protocol;
import kros.common.exceptions.OutOfBufferException;
import kros.common.interfaces.ITCPConnector;
import kros.common.toolbox.ByteBuffer;

/**
 * Обработка Socket
 */
public class TCPConnector implements ITCPConnector
{
	/**
	 * Таймаут TCP соединения
	 */
	private static final int TCP_READ_TIMEOUT = 12000;

	/**
	 * Сокет
	 */
	private Socket sessionSocket;

	/**
	 * Чтение из сокета
	 */
	private DataInputStream reader;

	/**
	 * Запись в сокет
	 */
	private DataOutputStream writer;

	/**
	 * Протокол работы
	 */
	private Protocol protocol;

	/**
	 * Локальнй порт
	 */
	private int port;
	
	/**
	 * Удаленный адрес
	 */
	private InetAddress address;

	/**
	 * Идентификатор ресурса
	 */
	private Object resource;

	/**
	 * Leaves every field null. Read, write and socket methods fail until a socket is set up.
	 */
	public TCPConnector( )
	{
	}

	/**
	 * Контрутор коннектора
	 * 
	 * @param s
	 *            Внешний сокет
	 * @throws IOException
	 */
	public TCPConnector(Socket s) throws IOException
	{
		construct(s);
	}

	public TCPConnector(String addr, int port, int timeout) throws IOException
	{
		Socket s = new Socket();
		s.connect(new InetSocketAddress(addr, port), timeout);
		// The connect timeout is reused as the read timeout, so a blocking read throws
		// SocketTimeoutException after it.
		s.setSoTimeout(timeout);
		construct(s);
	}

	/**
	 * SSL
	 *
	 * @param keyfile
	 *            Файл ключа
	 * @param password
	 *            Пароль
	 */
	private static SSLContext initSSL(String keyfile, String password)
			throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException,
			IOException, CertificateException
	{
		// One JKS file serves as both key store and trust store. The peer must present a
		// certificate that this store trusts, and one password opens both the store and its key.
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(keyfile), password.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);

		SSLContext sc = SSLContext.getInstance("TLS");

		TrustManager[] trustManagers = tmf.getTrustManagers();
		sc.init(kmf.getKeyManagers(), trustManagers, null);
		return sc;
	}

	/**
	 * Контрутор SSL коннектора
	 * 
	 * @param addr
	 *            IP адрес удаленной стороны
	 * @param port
	 *            Удаленный порт
	 * @param keyfile
	 *            Путь к файлу сертификата
	 * @param password
	 *            Пароль сертификата
	 * @throws IOException
	 *             , KeyStoreException, NoSuchAlgorithmException,
	 *             CertificateException, UnrecoverableKeyException,
	 *             KeyManagementException
	 */
	public TCPConnector(String addr, int port, String keyfile, String password) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
			KeyManagementException
	{
		SSLSocketFactory ssf = initSSL(keyfile, password).getSocketFactory();
		SSLSocket s = (SSLSocket) ssf.createSocket();
		// Unlike the plain constructor, no read timeout is set, so reads block until setSoTimeout
		// is called. The TLS handshake starts on the first read or write.
		s.connect(new InetSocketAddress(addr, port), TCP_READ_TIMEOUT);
		construct(s);
	}

	/**
	 * Контрутор коннектора
	 * 
	 * @param addr
	 *            IP адрес удаленной стороны
	 * @param port
	 *            Удаленный порт
	 * @throws IOException
	 */
	public TCPConnector(String addr, int port) throws IOException
	{
		// Both the connect timeout and the read timeout are 12 seconds.
		this(addr, port, TCP_READ_TIMEOUT);
	}

	public static SSLServerSocket createSSLServerSocket(int port, String keyfile, String password)
			throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException, CertificateException
	{
		SSLServerSocketFactory ssf = initSSL(keyfile, password).getServerSocketFactory();
		// The socket is bound to port on return. Client certificates are not required unless the
		// caller asks for them.
		SSLServerSocket s = (SSLServerSocket) ssf.createServerSocket(port);
		return s;
	}

	/**
	 * Конфигурирование коннектора при первом использовании
	 * 
	 * @param s
	 *            Сокет
	 * @throws IOException
	 */
	private void construct(Socket s) throws SocketException, IOException
	{
		sessionSocket = s;
		// port is the local end, while address is the remote peer.
		port = s.getLocalPort();
		address = s.getInetAddress();
		reader = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		writer = new DataOutputStream(s.getOutputStream());
		protocol = Protocol.TCP;
		resource = null;
		// reset() can return only to this mark at the first byte of the connection, and only while
		// no more than 8192 bytes have been read since; after that, BufferedInputStream may throw
		// on reset.
		reader.mark(8192);
	}

	/**
	 * Чтение байта
	 * 
	 * @return Значение
	 * @throws IOException
	 */
	@Override
	public int readByte() throws IOException
	{
		return reader.readUnsignedByte();
	}

	/**
	 * Чтение слова
	 * 
	 * @return Значение
	 * @throws IOException
	 */
	@Override
	public int readWord() throws IOException
	{
		byte[] tmp = new byte[2];
		reader.readFully(tmp, 0, 2);
		try
		{
			return (new ByteBuffer(tmp)).getWord();
		} catch (OutOfBufferException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Чтение числа double
	 * 
	 * @return Значение
	 * @throws IOException
	 */
	@Override
	public double readDouble() throws IOException
	{
		byte[] tmp = new byte[8];
		reader.readFully(tmp, 0, 8);
		try
		{
			return (new ByteBuffer(tmp)).getDouble();
		} catch (OutOfBufferException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Чтение байтового массива заданной длины
	 * 
	 * @param size
	 *            Целевой размер
	 * @return Байтовый массив
	 * @throws IOException
	 */
	@Override
	public byte[] readData(int size) throws IOException
	{
		if (size < 0)
			throw new IOException("Invalid size " + size);
		byte[] data = new byte[initialCapacity(size)];
		int offset, len;

		offset = 0;
		while (offset < size)
		{
			if (offset == data.length)
				data = Arrays.copyOf(data, nextCapacity(data.length, size));
			// A read may return fewer bytes than asked, so the loop runs until size bytes are in.
			// The count is never 0 here, so the else branch means end of stream (-1).
			len = reader.read(data, offset, data.length - offset);
			if (len > 0)
				offset += len;
			else
			{
				throw new EOFException(new StringBuilder().append("Expect ").append(size).append(", Received ")
						.append(len).toString());
			}
		}

		return data;
	}

	/**
	 * Начальный размер буфера чтения
	 */
	private static int initialCapacity(int size)
	{
		// The buffer starts at no more than 64 KiB, so an announced size allocates memory only as
		// bytes arrive. Example: size 200000 grows 65536, 131072, then 200000.
		return Math.min(size, 65536);
	}

	/**
	 * Следующий размер буфера чтения
	 */
	private static int nextCapacity(int current, int size)
	{
		// Doubling in long arithmetic keeps it from overflowing int. Example: current 65536 with
		// size 100000 gives min(100000, 131072) = 100000.
		return (int) Math.min((long) size, Math.max(1L, (long) current * 2));
	}

	/**
	 * Чтение байтового массива заданной длины. Если данных меньше размера size,
	 * читаем что есть
	 * 
	 * @param size
	 *            Целевой размер
	 * @return Байтовый массив
	 * @throws IOException
	 */
	@Override
	public byte[] readDataRaw(int size) throws IOException
	{
		if (size < 0)
			throw new IOException("Invalid size " + size);
		byte[] data = new byte[initialCapacity(size)];
		int offset, len;

		offset = 0;
		while (offset < size)
		{
			if (offset == data.length)
				data = Arrays.copyOf(data, nextCapacity(data.length, size));
			len = reader.read(data, offset, data.length - offset);
			if (len > 0)
				offset += len;
			else
			{
				// At end of stream this returns the bytes gathered so far, which may be empty. A
				// read timeout still throws.
				byte[] tmp = ByteBuffer.copy(data, 0, offset);
				return tmp;
			}
		}

		return data;
	}

	/**
	 * Чтение двойного слова
	 * 
	 * @return Значение
	 * @throws IOException
	 */
	@Override
	public long readDWord() throws IOException
	{
		byte[] tmp = new byte[4];
		reader.readFully(tmp, 0, 4);
		try
		{
			return (new ByteBuffer(tmp)).getDWord();
		} catch (OutOfBufferException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Чтение строки до заданной подстроки
	 * 
	 * @param until
	 *            Условие выхода по ключевой подстроке
	 * @return Строка
	 * @throws IOException
	 */
	@Override
	public String readString(String until) throws IOException
	{
		String str = "";
		do
		{
			// Each byte becomes one char without decoding. The returned string includes the
			// terminator. An empty until stops after one byte. End of stream throws EOFException.
			str = str + (char) reader.readUnsignedByte();
		} while (!str.contains(until));

		return str;
	}

	/**
	 * Чтение строки до заданного символа
	 * 
	 * @param until
	 *            Условие выхода по ключевому символу
	 * @return Строка
	 * @throws IOException
	 */
	@Override
	public String readString(char until) throws IOException
	{
		String str = "";
		do
		{
			// The terminator char is included in the result.
			str = str + (char) reader.readUnsignedByte();
		} while (str.indexOf(until) == -1);

		return str;
	}

	/**
	 * Чтение строки заданной длины
	 * 
	 * @param len
	 *            Длина
	 * @return Строка
	 * @throws IOException
	 */
	@Override
	public String readString(int len) throws IOException
	{
		String str = "";
		for (int i = 0; i < len; i++)
		{
			int value = reader.readUnsignedByte();
			// All len bytes are consumed, but zero bytes are dropped, so the result may be shorter
			// than len.
			if (value != 0)
				str = str + (char) value;
		}

		return str;
	}

	/**
	 * Чтение строки до конца потока или ошибки чтения, нулевые байты
	 * пропускаются
	 * 
	 * @return Строка
	 */
	@Override
	public String readString()
	{
		String str = "";
		try
		{
			do
			{
				int value = reader.readUnsignedByte();
				if (value != 0)
					str = str + (char) value;
			} while (true);
		} catch (Exception ex)
		{
			// Any exception, including a read timeout, ends the read, so this method never throws.
			return str;
		}
	}

	/**
	 * Запись байта
	 * 
	 * @param b
	 *            Записываемое значение
	 * @throws IOException
	 */
	@Override
	public void writeByte(int b) throws IOException
	{
		writer.writeByte(b);
	}

	/**
	 * Запись числа double
	 * 
	 * @param b
	 *            Записываемое значение
	 * @throws IOException
	 */
	@Override
	public void writeDouble(double b) throws IOException
	{
		writer.write(new ByteBuffer().putDouble(b).getBuffer(), 0, 8);
	}

	/**
	 * Запись слова
	 * 
	 * @param b
	 *            Записываемое значение
	 * @throws IOException
	 */
	@Override
	public void writeWord(int b) throws IOException
	{
		writer.write(new ByteBuffer().putWord(b).getBuffer(), 0, 2);
	}

	/**
	 * Запись двоного слова
	 * 
	 * @param b
	 *            Записываемое значение
	 * @throws IOException
	 */
	@Override
	public void writeDWord(long b) throws IOException
	{
		writer.write(new ByteBuffer().putDWord(b).getBuffer(), 0, 4);
	}

	/**
	 * Запись строки
	 * 
	 * @param s
	 *            Записываемая строка
	 * @throws IOException
	 */
	@Override
	public void writeString(String s) throws IOException
	{
		// Plain bytes without a length prefix or terminator. The peer must know where the string
		// ends.
		writer.write(s.getBytes("windows-1251"));
	}

	/**
	 * Запись строки в UTF8 формате
	 * 
	 * @param s
	 *            Записываемая строка
	 * @throws IOException
	 */
	@Override
	public void writeUTF(String s) throws IOException
	{
		// Unlike DataOutputStream.writeUTF, no length prefix is written.
		writer.write(s.getBytes("UTF-8"));
	}

	/**
	 * Запись байтового массива
	 * 
	 * @param b
	 *            Записываемый массив
	 * @throws IOException
	 */
	@Override
	public void writeData(byte[] b) throws IOException
	{
		writer.write(b);
	}

	/**
	 * Запись байтового массива заданной длины
	 * 
	 * @param b
	 *            Записываемый массив
	 * @param len
	 *            Длина записываемой последовательности
	 * @throws IOException
	 */
	@Override
	public void writeData(byte[] b, int len) throws IOException
	{
		writer.write(b, 0, len);
	}

	/**
	 * Принудительный запись данных из буфера в сокет
	 * 
	 * @throws IOException
	 */
	@Override
	public void flush() throws IOException
	{
		writer.flush();
	}

	/**
	 * Сброс указателя буфера потока чтения к первоначальному состоянию
	 * 
	 * @throws IOException
	 */
	@Override
	public void reset() throws IOException
	{
		// protocol stays null only after the no-arg constructor, so there reset and close do
		// nothing instead of touching null streams.
		if (protocol == Protocol.TCP)
			reader.reset();
	}

	@Override
	public void close()
	{
		if (protocol == Protocol.TCP)
			try
			{
				reader.close();
				writer.flush();
				writer.close();
				if (!sessionSocket.isClosed())
				{
					sessionSocket.shutdownInput();
					sessionSocket.shutdownOutput();
					sessionSocket.close();
				}
			} catch (IOException e)
			{
				// Ошибки при закрытии игнорируются
			}
	}

	/**
	 * Чтение строки
	 *
	 * @return строка
	 * @throws IOException
	 */
	@Override
	public String readClientString() throws IOException
	{
		int len = readWord();
		return new String(readData(len), "windows-1251");
	}

	/**
	 * Запись строки
	 *
	 * @param str
	 *            Записываемая строка
	 * @throws IOException
	 */
	@Override
	public void writeClientString(String str) throws IOException
	{
		if (str == null)
			str = "";
		// The prefix counts chars. In windows-1251 each char encodes to one byte, so it matches
		// the byte count; chars outside that charset are sent as a replacement byte. A null string
		// goes out as length 0.
		writeWord(str.length());
		writeString(str);
	}

	/**
	 * Задание таймаута
	 *
	 * @param t
	 *            Таймаут
	 * @throws SocketException
	 */
	@Override
	public void setSoTimeout(int t) throws SocketException
	{
		sessionSocket.setSoTimeout(t);
	}

	@Override
	public int available() throws IOException
	{
		return reader.available();
	}

	@Override
	public boolean isConnected()
	{

		// Only local socket state is checked. A peer that has closed is seen only when a read
		// returns end of stream.
		return sessionSocket.isConnected() && !sessionSocket.isClosed() && !sessionSocket.isInputShutdown()
				&& !sessionSocket.isOutputShutdown();
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException
	{
		sessionSocket.setKeepAlive(on);
	}
	
	@Override
	public Socket getSocket()
	{
		return sessionSocket;
	}

	@Override
	public Protocol getProtocol()
	{
		// Returns TCP even when the protocol field is null.
		return Protocol.TCP;
	}
	
	@Override
	public InetAddress getAddress()
	{
		return address;
	}

	@Override
	public int getPort()
	{
		return port;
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

	@Override
	public DataInputStream getReader()
	{
		return reader;
	};

	@Override
	public DataOutputStream getWriter()
	{
		return writer;
	};
}
