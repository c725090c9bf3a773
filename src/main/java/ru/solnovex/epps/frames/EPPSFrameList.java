/*
 * Groups several frames into one frame so they can be sent and handled as a unit. Decoding keeps
 * asking EPPSFrameFactory.unpack to read the next frame from the same buffer. pack() joins each
 * child's own packed form and wraps the result once more. Lists can nest, and toString(logger,
 * level) walks nested lists recursively, indenting each level and optionally sending every line to
 * a logger as well.
 */
package ru.solnovex.epps.frames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongFrameTypeException;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSLogger;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameFactory;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS列表框架处理类<br/>
 * EPPS列表框架列表:<br/>
 * FRAME_TYPE_LIST
 * 包含用于打包多个EPPS帧并将它们用作一个对象处理的字段
 * <table>
 * <tr><td>Frame list</td><td>表格</td><td>框架列表</td></tr>
 * </table>
 */
public class EPPSFrameList extends EPPSFrame {
	/** 存储EPPS帧 */
	protected List<IEPPSFrame> frames;

	/**
	 * 默认构造函数
	 */
	public EPPSFrameList() {
		type = EPPSFrameType.FRAME_TYPE_LIST;
		frames = new ArrayList<IEPPSFrame>();
	}

	/**
	 * 构造函数将来自缓冲区的字节组视为给定长度的框架列表并从中创建实例
	 * @param packet
	 * @param len
	 * @throws OutOfBufferException
	 * @throws WrongFrameTypeException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public EPPSFrameList(EPPSBuffer packet, int len)
			throws OutOfBufferException, WrongFrameTypeException, IOException,
			SAXException, ParserConfigurationException {
		this();
		// Each unpack call moves the buffer past one child frame, and the loop ends once the
		// buffer position reaches len.
		while (packet.getPos() < len) {
			frames.add(EPPSFrameFactory.unpack(packet));
		}
	}

	/**
	 * 返回帧列表
	 * @return
	 */
	@Override
	public List<IEPPSFrame> getFrames() {
		return frames;
	}

	/**
	 * 将所有帧打包在一起
	 */
	@Override
	public EPPSBuffer pack() {
		EPPSBuffer packet = new EPPSBuffer();
		for (IEPPSFrame f : frames) {
			// Each child is packed with its own header. That lets the decoder split the children
			// apart again by unpacking one frame at a time.
			packet.append(f.pack());
		}
		// The joined child frames become the payload under this list's own header.
		return pack(new EPPSBuffer().append(packet.getBuffer()));
	}

	/**
	 * 将帧列表显示为对日志程序操作有用的字符串
	 */
	@Override
	public String toString() {
		return toString(null, 0);
	}

	/**
	 * 将框架的字符串表示记录到设备上
	 * @param logger
	 * @param level
	 * @return
	 */
	public String toString(IEPPSLogger logger, int level) {
		String str = "", prefix = "";
		// The header line gets no indent at level 0 or 1, four spaces at level 2, eight at level
		// 3, and so on. Child lines are always four spaces deeper than their header.
		if (level > 0) {
			for (int i = 0; i < level - 1; i++) {
				prefix += "    ";
			}
		}
		String s = prefix + type.name() + " " + frames.size() + " frames";
		str += s + "\n";
		if (logger != null) {
			logger.log(s);
		}
		prefix += "    ";
		for (IEPPSFrame f : frames) {
			// Nested lists recurse with level + 1, so both their header and their children move
			// one step to the right. The cast is what reaches the two-argument toString that
			// passes the logger along.
			if (f.getType() == EPPSFrameType.FRAME_TYPE_LIST) {
				str += ((EPPSFrameList) f).toString(logger, level + 1);
			} else {
				s = prefix + f.getType().name() + " " + f.toString();
				str += s + "\n";
				if (logger != null) {
					logger.log(s);
				}
			}
		}
		return str;
	}

	/**
	 * 返回类型的所有帧，否则将引发异常
	 * @param type
	 * @return
	 * @throws FrameNotFoundException
	 */
	@Override
	public List<IEPPSFrame> getFrames(EPPSFrameType type)
			throws FrameNotFoundException {
		List<IEPPSFrame> list = new ArrayList<IEPPSFrame>();
		for (IEPPSFrame frame : frames) {
			if (frame.getType() == type) {
				list.add(frame);
			}
		}
		// The result is always a new list that is never empty. When nothing matches,
		// FrameNotFoundException is thrown with the type name.
		if (list.isEmpty()) {
			throw new FrameNotFoundException(type.name());
		}
		return list;
	}

	/**
	 * 检查列表是否为空
	 * @return
	 */
	@Override
	public boolean isEmpty() {
		return frames.isEmpty();
	}

	/**
	 * 将另一个帧添加到列表中
	 * @param frame
	 * @return
	 */
	public EPPSFrameList append(IEPPSFrame frame) {
		// Null frames are skipped, so append calls can be chained without checking each argument.
		if (frame != null) {
			frames.add(frame);
		}
		return this;
	}

}
