/*
 * Holds one background color, which is white until it is set or decoded. The buffer constructor
 * reads a single value with getDWord and splits it into red, green and blue bytes. pack() rebuilds
 * that value and passes it to the inherited pack(EPPSBuffer).
 */
package ru.solnovex.epps.frames;

import java.awt.Color;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS背景帧处理类<br/>
 * EPPS背景帧列表:<br/>
 * FRAME_TYPE_BACKGROUND
 * 该类用于管理背景颜色，字段如下：
 * <table>
 * <tr><td>Specific</td><td>长整数</td><td>背景颜色</td></tr>
 * </table>
 */
public class EPPSFrameBackground extends EPPSFrame {
	/** 颜料 */
	protected Color color;

	/**
	 * 空的构造函数，都是用setter来填充字段
	 */
	public EPPSFrameBackground() {
		type = EPPSFrameType.FRAME_TYPE_BACKGROUND;
		color = Color.WHITE;
	}

	/**
	 * 该构造函数从缓冲区读取颜色，并从中创建一个实例
	 * @param packet
	 * @throws OutOfBufferException
	 */
	public EPPSFrameBackground(EPPSBuffer packet) throws OutOfBufferException {
		this();
		long c = packet.getDWord();
		// Bits 16–23 become red, bits 8–15 green and bits 0–7 blue. For example, 0x00FF8000 gives
		// (255, 128, 0). Higher bits are ignored, so the color is always opaque.
		color = new Color((int) ((c >> 16) & 0xFF), (int) ((c >> 8) & 0xFF), (int) (c & 0xFF));
	}

	/**
	 * 返回背景颜色
	 * @return
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * 设置颜色
	 * @param color
	 * @return
	 */
	public EPPSFrameBackground setColor(Color color) {
		this.color = color;
		return this;
	}

	/**
	 * 将所有字段写入一个缓冲区，并用头包装它们
	 */
	@Override
	public EPPSBuffer pack() {
		return pack(new EPPSBuffer().putDWord(color.getBlue() & 0xFF
				| (color.getGreen() & 0xFF) << 8 | (color.getRed() & 0xFF) << 16));
	}

	/**
	 * 以#RGB格式返回颜色
	 */
	@Override
	public String toString() {
		// Uses the same 24-bit value as pack(), padded to six uppercase hex digits, so (255, 128,
		// 0) prints as #FF8000.
		return String.format("#%06X",
				color.getBlue() & 0xFF | (color.getGreen() & 0xFF) << 8
						| (color.getRed() & 0xFF) << 16);
	}

}
