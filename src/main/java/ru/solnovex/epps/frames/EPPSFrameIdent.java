/*
 * Names an object by its type and a string identifier. The buffer constructor reads the type
 * ordinal with getWord and then the identifier. pack() writes them in the same order, so any
 * change to one side must be made on both. A new frame starts as UNDEFINED with an empty
 * identifier.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * EPPS标识框架处理类<br/>
 * 标识字段有两个:
 * <table>
 * <tr><td>Specific</td><td>包</td><td>对象类型</td></tr>
 * <tr><td>Specific</td><td>字符串</td><td>对象标识符</td></tr>
 * </table>
 */
public class EPPSFrameIdent extends EPPSFrame {
	/** 协议中使用的对象类型之一 */
	protected EPPSObjectType objectType;
	/** 对象标识符 */
	protected String ident;

	/**
	 * 空的构造函数，所有字段都填充了setter方法
	 */
	public EPPSFrameIdent() {
		type = EPPSFrameType.FRAME_TYPE_IDENT;
		objectType = EPPSObjectType.UNDEFINED;
		ident = "";
	}

	/**
	 * 该构造函数将缓冲区中的字节组作为给定长度处理，并从中创建一个实例
	 * @param packet
	 * @param len
	 * @throws OutOfBufferException
	 */
	public EPPSFrameIdent(EPPSBuffer packet, int len)
			throws OutOfBufferException {
		this();
		// The word indexes EPPSObjectType.values(). A value at or above the number of constants
		// throws ArrayIndexOutOfBoundsException rather than OutOfBufferException.
		objectType = EPPSObjectType.values()[packet.getWord()];
		ident = packet.getString();
	}

	/**
	 * 返回对象类型
	 * @return
	 */
	public EPPSObjectType getObjectType() {
		return objectType;
	}

	/**
	 * 设置通信对方的对象类型
	 * @param objectType
	 * @return
	 */
	public EPPSFrameIdent setObjectType(EPPSObjectType objectType) {
		this.objectType = objectType;
		return this;
	}

	/**
	 * 返回对象标识符（当前已连接至伙伴的名称）
	 * @return
	 */
	public String getIdent() {
		return ident;
	}

	/**
	 * 设置当前连接的对方的对象标识符
	 * @param ident
	 * @return
	 */
	public EPPSFrameIdent setIdent(String ident) {
		this.ident = ident;
		return this;
	}

	/**
	 * 将所有字段写入一个缓冲区，并用头包装它们
	 */
	@Override
	public EPPSBuffer pack() {
		// The ordinal is written, not the name, so reordering EPPSObjectType constants changes
		// what a stored or sent frame means.
		return pack(new EPPSBuffer().putWord(objectType.ordinal()).putString(
				ident));
	}

	/**
	 * 将名称和类型作为字符串返回
	 */
	@Override
	public String toString() {
		return objectType.toString() + ":" + ident;
	}

}
