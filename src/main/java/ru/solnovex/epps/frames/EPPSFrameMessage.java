/*
 * Carries a message identifier, a send time and a numeric code. On the wire the id and the time in
 * whole seconds use getDWord/putDWord and the code uses getWord/putWord, in that order, both when
 * reading and when writing. toString() shows the code as its EPPSCommand constant when the number
 * matches one.
 */
package ru.solnovex.epps.frames;

import java.util.Date;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSCommand;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS消息帧处理类<br/>
 * EPPS消息帧列表:<br/>
 * FRAME_TYPE_MESSAGE
 * <table>
 * <tr><td>Specific</td><td>长整数</td><td>消息ID</td></tr>
 * <tr><td>Specific</td><td>长整数</td><td>消息时间，以Unix时间（秒）表示</td></tr>
 * <tr><td>Specific</td><td>整数</td><td>消息代码，可为<br/>{@link ru.solnovex.epps.toolbox.EPPSCommand}<br/>.ordinal()<br/>返回值</td></tr>
 * </table>
 */
public class EPPSFrameMessage extends EPPSFrame {
	/** 消息ID */
	protected long messageId;
	/** 时间戳 */
	protected Date time;
	/** 命令 */
	protected int code;

	/**
	 * 空的构造函数，使用setter填充字段
	 */
	public EPPSFrameMessage() {
		type = EPPSFrameType.FRAME_TYPE_MESSAGE;
		messageId = 0;
		// A new frame is stamped with its creation time, so a frame built for sending carries the
		// current time unless setTime replaces it.
		time = new Date();
		code = 0;
	}

	/**
	 * 该构造函数用于从打包的数据中创建一个实例
	 * @param packet
	 * @throws OutOfBufferException
	 */
	public EPPSFrameMessage(EPPSBuffer packet) throws OutOfBufferException {
		this();
		messageId = packet.getDWord();
		// The stored value is in seconds, so multiplying by 1000 gives milliseconds. For example,
		// 60 becomes 60000 ms after the epoch.
		time = new Date(packet.getDWord() * 1000L);
		code = packet.getWord();
	}

	/**
	 * 获取消息ID
	 * @return
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * 设置消息ID
	 * @param messageId
	 * @return
	 */
	public EPPSFrameMessage setMessageId(long messageId) {
		this.messageId = messageId;
		return this;
	}

	/**
	 * 获取时间戳
	 * @return
	 */
	public Date getTime() {
		return time;
	}

	/**
	 * 设置时间戳
	 * @param time
	 * @return
	 */
	public EPPSFrameMessage setTime(Date time) {
		this.time = time;
		return this;
	}

	/**
	 * 取回命令代码
	 * @return
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 设置命令代码
	 * @param code
	 * @return
	 */
	public EPPSFrameMessage setCode(int code) {
		this.code = code;
		return this;
	}

	/**
	 * 当前代码是否可以转换为EPPSCommand？
	 * @return
	 */
	private boolean isCommand() {
		// Codes are compared with ordinals, so a code counts as a command only when it lies
		// between 0 and the number of EPPSCommand constants minus one. With five constants, for
		// example, 4 is a command and 5 is not.
		for (EPPSCommand c : EPPSCommand.values()) {
			if (code == c.ordinal()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 用标头打包给定的参数
	 */
	@Override
	public EPPSBuffer pack() {
		return pack(new EPPSBuffer().putDWord(messageId)
				.putDWord(time.getTime() / 1000).putWord(code));
	}

	/**
	 * 以字符串形式返回参数
	 */
	@Override
	public String toString() {
		return "Time=" + time + ", ID=" + messageId + ", Code="
				+ (isCommand() ? EPPSCommand.values()[code] : code);
	}

}
