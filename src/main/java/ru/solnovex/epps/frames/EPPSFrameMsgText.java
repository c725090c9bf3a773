package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS消息处理类<br/>
 * EPPS消息文本列表:<br/>
 * FRAME_TYPE_MSGTEXT
 * 该类用于管理消息的文本，字段如下：<br/>
 * <table>
 * <tr><td>Specific</td><td>字符串</td><td>消息正文</td></tr>
 * </table>
 */
public class EPPSFrameMsgText extends EPPSFrame {
	/** 消息正文 */
	protected String msgText;

	/**
	 * 空的构造函数
	 */
	public EPPSFrameMsgText() {
		type = EPPSFrameType.FRAME_TYPE_MSGTEXT;
		msgText = "";
	}

	/**
	 * 该构造函数将缓冲区中的字节组作为给定长度处理，并从中创建一个实例
	 * @param packet
	 * @param len
	 * @throws OutOfBufferException
	 */
	public EPPSFrameMsgText(EPPSBuffer packet, int len)
			throws OutOfBufferException {
		this();
		msgText = new String(packet.getBytes(len));
	}

	/**
	 * 获取消息文本
	 * @return
	 */
	public String getMsgText() {
		return msgText;
	}

	/**
	 * 设置新的消息文本
	 * @param msgText
	 * @return
	 */
	public EPPSFrameMsgText setMsgText(String msgText) {
		this.msgText = msgText;
		return this;
	}

	/**
	 * 将文本作为原始的打包数据返回
	 */
	@Override
	public EPPSBuffer pack() {
		return pack(new EPPSBuffer().append(msgText.getBytes()));
	}

	/**
	 * 获取消息文本
	 */
	@Override
	public String toString() {
		return msgText;
	}

}
