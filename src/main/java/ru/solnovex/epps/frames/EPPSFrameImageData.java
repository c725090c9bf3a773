/*
 * Holds a raw image payload that fills the whole frame body with no further structure. The buffer
 * constructor copies exactly len bytes, pack() appends the array unchanged, and toString() reports
 * only its size.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS图像数据框处理类
 * 该类处理图像数据，字段如下:<br/>
 * 参照<br/>
 * {@link ru.solnovex.epps.frames.EPPSFrameImageName}
 * 的类
 */
public class EPPSFrameImageData extends EPPSFrame {
	/** 要处理的图像 */
	protected byte[] imageData;

	/**
	 * 空的构造函数
	 */
	public EPPSFrameImageData() {
		// The array starts as null, not empty. A frame made with this constructor needs
		// setImageData before pack() or toString(), since both read the array.
		type = EPPSFrameType.FRAME_TYPE_IMAGE_DATA;
		imageData = null;
	}

	/**
	 * 该构造函数将缓冲区中指定的字节组作为来自该帧的图像数据并从中创建一个实例
	 * @param packet
	 * @param len
	 * @throws OutOfBufferException
	 */
	public EPPSFrameImageData(EPPSBuffer packet, int len)
			throws OutOfBufferException {
		this();
		// No type, name or size field comes before the image, so len alone decides how many bytes
		// are taken.
		imageData = packet.getBytes(len);
	}

	/**
	 * 返回图像数据
	 * @return
	 */
	public byte[] getImageData() {
		return imageData;
	}

	/**
	 * 设置图像数据
	 * @param imageData
	 * @return
	 */
	public EPPSFrameImageData setImageData(byte[] imageData) {
		this.imageData = imageData;
		return this;
	}

	/**
	 * 用标头包装所有字段并将它们写入缓冲区
	 */
	@Override
	public EPPSBuffer pack() {
		return pack(new EPPSBuffer().append(imageData));
	}

	/**
	 * 仅返回用于标准输出的图像文件大小
	 */
	@Override
	public String toString() {
		return String.format("Image %d bytes", imageData.length);
	}
}
