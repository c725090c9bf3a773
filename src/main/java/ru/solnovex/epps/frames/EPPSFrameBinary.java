/*
 * Holds an opaque byte payload tagged with an object type and a string identifier. Decoding reads
 * the type ordinal with getWord, then the identifier, then whatever bytes are left of the declared
 * length. pack() writes the same three parts in the same order, so the two sides stay aligned.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * EPPS二进制框架处理类<br/>
 * EPPS二进制框架列表:<br/>
 * FRAME_TYPE_BINARY
 * 该类处理二进制数据，字段如下：
 * <table>
 * <tr><td>Specific</td><td>二进制</td><td>二进制数据</td></tr>
 * </table>
 */
public class EPPSFrameBinary extends EPPSFrame {
	/** 二进制数据 */
	protected byte[] data;
	/** 数据类型 */
	protected EPPSObjectType dataType;
	/** 标识符 */
	protected String ident;

	/**
	 * 空的构造函数，所有字段都是直接在其中设置的
	 */
	public EPPSFrameBinary() {
		type = EPPSFrameType.FRAME_TYPE_BINARY;
		data = new byte[0];
		dataType = EPPSObjectType.UNDEFINED;
		ident = "";
	}

	/**
	 * 该构造函数将缓冲区中指定长度的字节组，并从中创建一个实例
	 * @param packet
	 * @param len
	 * @throws OutOfBufferException
	 */
	public EPPSFrameBinary(EPPSBuffer packet, int len)
			throws OutOfBufferException {
		this();
		// The start position is saved so that the bytes used by the type word and the identifier
		// can be subtracted from len. The rest is the payload. For example, if len is 20 and the
		// first two fields take 10 bytes, 10 payload bytes remain.
		int pos = packet.getPos();
		// The word is an index into EPPSObjectType.values(), so the declaration order of that enum
		// is part of the wire format.
		dataType = EPPSObjectType.values()[packet.getWord()];
		ident = packet.getString();
		data = packet.getBytes(len - (packet.getPos() - pos));
	}

	/**
	 * 返回二进制数据
	 * @return
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * 设置二进制数据
	 * @param data
	 * @return
	 */
	public EPPSFrameBinary setData(byte[] data) {
		this.data = data;
		return this;
	}

	/**
	 * 返回数据类型
	 * @return
	 */
	public EPPSObjectType getDataType() {
		return dataType;
	}

	/**
	 * 设置数据类型
	 * @param dataType
	 * @return
	 */
	public EPPSFrameBinary setDataType(EPPSObjectType dataType) {
		this.dataType = dataType;
		return this;
	}

	/**
	 * 返回唯一标识符
	 * @return
	 */
	public String getIdent() {
		return ident;
	}

	/**
	 * 设置标识符
	 * @param ident
	 * @return
	 */
	public EPPSFrameBinary setIdent(String ident) {
		this.ident = ident;
		return this;
	}

	/**
	 * 将所有字段写入一个缓冲区，并用头包装它们
	 */
	@Override
	public EPPSBuffer pack() {
		// The data goes last and carries no size of its own. The decoder gets its size from the
		// frame length minus the earlier fields, so it must stay the final field.
		return pack(new EPPSBuffer().putWord(dataType.ordinal()).putString(ident)
				.append(data));
	}

	/**
	 * 返回数据类型和标识符
	 */
	@Override
	public String toString() {
		return "Type=" + dataType.name() + ", Ident=" + ident;
	}

}
