/*
 * Reads and writes length-prefixed frames over an ITCPConnector. Each frame is one byte of ID,
 * then a word of length, then the payload. A length word of 65535 is an escape: the real length
 * follows as a double word. read fills the ID, length and data fields, the write overloads emit
 * the same header, and the getters return the payload as bytes or as windows-1251 text, optionally
 * from an offset. close closes the underlying connector.
 */
package kros.common.network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import kros.common.interfaces.ITCPConnector;

/**
 * TCP пакет: чтение и запись
 */
public class TCPPacket implements AutoCloseable
{
	/**
	 * Коннектор
	 */
	ITCPConnector cn;
	
	/**
	 * Идентификатор пакета
	 */
	int packetID = 0;
	
	/**
	 * Длина данных
	 */
	int packetLength = 0;
	
	/**
	 * Данные пакета
	 */
	byte[] packetData = new byte[0];

	public TCPPacket(ITCPConnector c)
	{
		cn = c;
	}

	public void read() throws IOException
	{
		packetID = cn.readByte();
		packetLength = cn.readWord();
		// When the length is zero, packetData becomes null, so hasData returns false and the
		// string getters return "".
		if (packetLength > 0)
			// Длина 65535 означает, что настоящая длина следует двойным словом
			if (packetLength == 65535)
			{
				long realLength = cn.readDWord();
				// For a 70000-byte payload, the word is 65535 and the double word is 70000, which
				// passes this check. Anything beyond int range or negative is rejected before any
				// data is read.
				if (realLength < 0 || realLength > Integer.MAX_VALUE)
					throw new IOException("Invalid packet length " + realLength);
				packetLength = (int) realLength;
				packetData = cn.readData(packetLength);
			} else
				packetData = cn.readData(packetLength);
		else
			packetData = null;
	}

	public byte[] getData()
	{
		return packetData;
	}

	public int getID()
	{
		return packetID;
	}

	public int getLen()
	{
		return packetLength;
	}

	public void setData(byte[] b)
	{
		packetData = b;
	}

	public void setID(int id)
	{
		packetID = id;
	}

	public void setLen(int len)
	{
		packetLength = len;
	}

	public String getDataString()
	{
		if (packetData == null)
			return "";

		try
		{
			return new String(packetData, "windows-1251");
		} catch (UnsupportedEncodingException ex)
		{
			return "";
		}
	}

	/**
	 * Copies the tail from offset: offset 2 of a 5-byte payload gives 3 bytes, and an offset at or
	 * past the end gives an empty array.
	 */
	public byte[] getData(int offset)
	{
		if (packetData == null || offset >= packetData.length)
			return new byte[0];

		byte[] tmp = new byte[packetData.length - offset];
		System.arraycopy(packetData, offset, tmp, 0, (packetData.length - offset));
		return tmp;
	}

	public String getDataString(int offset)
	{
		if (packetData == null || offset >= packetData.length)
			return "";

		try
		{
			return new String(getData(offset), "windows-1251");
		} catch (UnsupportedEncodingException ex)
		{
			return "";
		}
	}

	public ITCPConnector getConnector()
	{
		return cn;
	}

	/**
	 * Sends a header with length 0 and no payload, which read turns into null data.
	 */
	public void write(int id) throws IOException
	{
		cn.writeByte(id);
		cn.writeWord(0);
	}

	/**
	 * The value goes in the length field, and no payload bytes follow.
	 */
	public void write(int id, int value) throws IOException
	{
		cn.writeByte(id);
		cn.writeWord(value);
	}

	/**
	 * Only the first len bytes of buf are sent. A len of exactly 65535 already needs the escape,
	 * giving the word 65535 followed by the double word 65535.
	 */
	public void write(int id, int len, byte[] buf) throws IOException
	{
		cn.writeByte(id);
		if (len >= 65535)
		{
			cn.writeWord(65535);
			cn.writeDWord(len);
		} else
			cn.writeWord(len);
		if (len > 0)
			cn.writeData(buf, len);
	}

	public void write(int id, String str) throws IOException
	{
		cn.writeByte(id);
		// The length comes from the string's char count.
		int len = str.length();
		if (len >= 65535)
		{
			cn.writeWord(65535);
			cn.writeDWord(len);
		} else
			cn.writeWord(len);
		cn.writeString(str);
	}

	public void write(int id, byte[] b) throws IOException
	{
		cn.writeByte(id);
		int len = b.length;
		if (len >= 65535)
		{
			cn.writeWord(65535);
			cn.writeDWord(len);
		} else
			cn.writeWord(len);
		cn.writeData(b);
	}

	@Override
	public void close() throws Exception
	{
		cn.close();
	}

	public boolean hasData()
	{
		return packetData != null;
	}
}
