/*
 * Holds one drawing color, which is black until it is set or decoded. Decoding reads a value with
 * getDWord and splits bits 16–23, 8–15 and 0–7 into red, green and blue. pack() rebuilds that
 * value for the inherited pack(EPPSBuffer), and toString() prints it as six hex digits.
 */
package ru.solnovex.epps.frames;

import java.awt.Color;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS颜色框架处理类<br/>
 * EPPS颜色框架列表:<br/>
 * FRAME_TYPE_COLOR
 * 该类用于管理EPPS颜色框架，字段如下:
 * <table>
 * <tr><td>Specific</td><td>长整数</td><td>颜料</td></tr>
 * </table>
 */
public class EPPSFrameColor extends EPPSFrame {
	/** 颜料 */
	protected Color color;

	/**
	 * 空的构造函数，使用setter方法填充字段
	 */
	public EPPSFrameColor() {
		type = EPPSFrameType.FRAME_TYPE_COLOR;
		color = Color.BLACK;
	}

	/**
	 * 该构造函数从缓冲区读取颜色，并从中创建一个实例
	 * @param packet
	 * @throws OutOfBufferException
	 */
	public EPPSFrameColor(EPPSBuffer packet) throws OutOfBufferException {
		this();
		long c = packet.getDWord();
		// For example, 0x0000FF00 decodes to pure green (0, 255, 0). Bits above 23 are ignored and
		// the result is opaque.
		color = new Color((int) ((c >> 16) & 0xFF), (int) ((c >> 8) & 0xFF), (int) (c & 0xFF));
	}

	/**
	 * 返回颜色
	 * @return
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * 设置帧颜色
	 * @param color
	 * @return
	 */
	public EPPSFrameColor setColor(Color color) {
		this.color = color;
		return this;
	}

	/**
	 * 将所有字段写入一个缓冲区，并用头包装它们
	 */
	@Override
	public EPPSBuffer pack() {
		// Alpha is not written, so a translucent color arrives as opaque.
		return pack(new EPPSBuffer().putDWord(color.getBlue() & 0xFF
				| (color.getGreen() & 0xFF) << 8 | (color.getRed() & 0xFF) << 16));
	}

	/**
	 * 以# RGB格式返回颜色
	 */
	@Override
	public String toString() {
		return String.format("#%06X",
				color.getBlue() & 0xFF | (color.getGreen() & 0xFF) << 8
						| (color.getRed() & 0xFF) << 16);
	}

}
