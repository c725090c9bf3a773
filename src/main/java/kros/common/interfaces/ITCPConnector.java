package kros.common.interfaces;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import kros.common.enums.Protocol;

/**
 * <p>
 * Class that represents <code>ITCPConnector</code> type.
 * </p>
 */
public interface ITCPConnector extends AutoCloseable, IConnector {

	/**
	 * <p>
	 * Closes current {@link ITCPConnector} connection.
	 * </p>
	 */
	@Override
	public void close();

	/**
	 * <p>
	 * Checks if current {@link ITCPConnector} connection is opened.
	 * </p>
	 */
	public boolean isConnected();

	/**
	 * <p>
	 * Sets keep alive flag.
	 * </p>
	 *
	 * @param keepAlive
	 *           <code>flag</code>
	 * @throws SocketException
	 */
	public void setKeepAlive(boolean keepAlive) throws SocketException;

	/**
	 * <p>
	 * Gets current {@link ITCPConnector} reader stream.
	 * </p>
	 */
	public DataInputStream getReader();

	/**
	 * <p>
	 * Gets current {@link ITCPConnector} writer stream.
	 * </p>
	 */
	public DataOutputStream getWriter();

	/**
	 * <p>
	 * Gets current {@link ITCPConnector} socket.
	 * </p>
	 */
	public Socket getSocket();

	/**
	 * <p>
	 * Resets current {@link ITCPConnector} stream.
	 * </p>
	 *
	 * @throws IOException
	 */
	public void reset() throws IOException;

	/**
	 * <p>
	 * Gets available bytes count.
	 * </p>
	 *
	 * @throws IOException
	 */
	public int available() throws IOException;

	/**
	 * <p>
	 * Flush current {@link ITCPConnector} stream.
	 * </p>
	 *
	 * @throws IOException
	 */
	public void flush() throws IOException;

	/**
	 * <p>
	 * Reads one byte with unsigned value at the current stream position.
	 * </p>
	 *
	 * @throws IOException
	 */
	public int readByte() throws IOException;

	/**
	 * <p>
	 * Reads WORD value from the current stream position.
	 * </p>
	 *
	 * @throws IOException
	 */
	public int readWord() throws IOException;

	/**
	 * <p>
	 * Reads DWORD value from the current stream position.
	 * </p>
	 *
	 * @throws IOException
	 */
	public long readDWord() throws IOException;

	/**
	 * <p>
	 * Reads specified count from the current stream position with MSB order.
	 * </p>
	 *
	 * @param length
	 *           <code>bytes count</code>
	 * @throws IOException
	 */
	public byte[] readData(int length) throws IOException;

	/**
	 * <p>
	 * Reads specified count from the current stream position in a natural format.
	 * </p>
	 *
	 * @param length
	 *           <code>bytes count</code>
	 * @throws IOException
	 */
	public byte[] readDataRaw(int length) throws IOException;

	/**
	 * <p>
	 * Reads String value from the current stream position.
	 * </p>
	 */
	public String readString() ;

	/**
	 * <p>
	 * Reads String value from the current stream position with specified length.
	 * </p>
	 *
	 * @param length
	 *           <code>bytes count</code>
	 * @throws IOException
	 */
	public String readString(int length) throws IOException;

	/**
	 * <p>
	 * Read String value from the current stream position with specified value. Method reads text while String
	 * not equals with specified value.
	 * </p>
	 *
	 * @param value
	 *           <code>terminator string</code>
	 * @throws IOException
	 */
	public String readString(String value) throws IOException;

	/**
	 * <p>
	 * Read String value from the current stream position with specified value. Method reads text while String
	 * not equals with specified value.
	 * </p>
	 *
	 * @param value
	 *           <code>terminator character</code>
	 * @throws IOException
	 */
	public String readString(char value) throws IOException;

	/**
	 * <p>
	 * Reads double value from the current stream position.
	 * </p>
	 *
	 * @throws IOException
	 */
	public double readDouble() throws IOException;

	/**
	 * <p>
	 * Reads client Java String value from the current stream position.
	 * </p>
	 *
	 * @throws IOException
	 */
	public String readClientString() throws IOException;

	/**
	 * <p>
	 * Gets protocol of the connector.
	 * </p>
	 */
	@Override
	public abstract Protocol getProtocol();

	/**
	 * <p>
	 * Gets resource of the connector.
	 * </p>
	 */
	@Override
	public abstract Object getResource();

	/**
	 * <p>
	 * Sets resource of the connector.
	 * </p>
	 */
	@Override
	public abstract void setResource(Object resource);

	/**
	 * <p>
	 * Gets address of the connector.
	 * </p>
	 */
	@Override
	public abstract InetAddress getAddress();

	/**
	 * <p>
	 * Gets port of the connector.
	 * </p>
	 */
	@Override
	public abstract int getPort();

	/**
	 * <p>
	 * Writes one byte with unsigned value at the current stream position.
	 * </p>
	 *
	 * @param value
	 *           <code>value to write</code>
	 * @throws IOException
	 */
	public void writeByte(int value) throws IOException;

	/**
	 * <p>
	 * Writes WORD value at the current stream position.
	 * </p>
	 *
	 * @param value
	 *           <code>value to write</code>
	 * @throws IOException
	 */

	public void writeWord(int value) throws IOException;

	/**
	 * <p>
	 * Writes DWORD value at the current stream position.
	 * </p>
	 *
	 * @param value
	 *           <code>value to write</code>
	 * @throws IOException
	 */
	public void writeDWord(long value) throws IOException;

	/**
	 * <p>
	 * Writes String value at the current stream position.
	 * </p>
	 *
	 * @param value
	 *           <code>value to write</code>
	 * @throws IOException
	 */
	public void writeString(String value) throws IOException;

	/**
	 * <p>
	 * Writes double value at the current stream position.
	 * </p>
	 *
	 * @param value
	 *           <code>value to write</code>
	 * @throws IOException
	 */
	public void writeDouble(double value) throws IOException;

	/**
	 * <p>
	 * Writes client Java String value at the current stream position.
	 * </p>
	 *
	 * @param value
	 *           <code>value to write</code>
	 * @throws IOException
	 */
	public void writeClientString(String value) throws IOException;

	/**
	 * <p>
	 * Writes on specified stream data with MSB order.
	 * </p>
	 *
	 * @param data
	 *           <code>value to write</code>
	 * @throws IOException
	 */
	public void writeData(byte[] data) throws IOException;

	/**
	 * <p>
	 * Writes on specified stream data with MSB order.
	 * </p>
	 *
	 * @param data
	 *           <code>value to write</code>
	 * @param with
	 *           <code>service flag</code>
	 * @throws IOException
	 */
	public void writeData(byte[] data, int with) throws IOException;

	/**
	 * Writes UTF string.
	 */
	public void writeUTF(String value) throws IOException;

}
