/*
 * Holds the name carried by an image-name frame. The buffer constructor reads a caller-given
 * number of bytes as the name, and pack() writes the name's bytes back through the inherited
 * header-wrapping pack. Both directions use the platform default charset.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS图片名称框架处理类<br/>
 * EPPS图片名称框架列表<br/>
 * FRAME_TYPE_IMAGE_NAME
 * 该类处理图像名称，字段如下：
 * <table>
 * <tr><td>Specific</td><td>字符串</td><td>图片名称</td></tr>
 * </table>
 */
public class EPPSFrameImageName extends EPPSFrame {
	/** 图片名称 */
	protected String imageName;

	/**
	 * 空的构造函数
	 */
	public EPPSFrameImageName() {
		type = EPPSFrameType.FRAME_TYPE_IMAGE_NAME;
		// An empty name lets pack() and toString() work before any name is set.
		imageName = "";
	}

	/**
	 * 该构造函数将缓冲区中的字节组作为给定长度处理，并从中创建一个实例
	 * @param packet
	 * @param len
	 * @throws OutOfBufferException
	 */
	public EPPSFrameImageName(EPPSBuffer packet, int len)
			throws OutOfBufferException {
		// Runs the empty constructor first so the frame type is set.
		this();
		imageName = new String(packet.getBytes(len));
	}

	/**
	 * 获取框架图片名称
	 * @return
	 */
	public String getImageName() {
		return imageName;
	}

	/**
	 * 设置图片名称
	 * @param imageName
	 * @return
	 */
	public EPPSFrameImageName setImageName(String imageName) {
		// pack() calls getBytes on this value, so it must not be null.
		this.imageName = imageName;
		return this;
	}

	/**
	 * 用标头包装所有字段并将它们写入缓冲区
	 */
	@Override
	public EPPSBuffer pack() {
		return pack(new EPPSBuffer().append(imageName.getBytes()));
	}

	/**
	 * 返回图片名称字符串
	 */
	@Override
	public String toString() {
		return imageName;
	}
}
