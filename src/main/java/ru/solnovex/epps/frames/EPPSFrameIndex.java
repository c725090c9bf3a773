/*
 * Carries a table of string keys mapped to timestamps, together with the object type the table
 * refers to. Decoding reads the type word, then repeats string key plus long millisecond time
 * until len bytes of this frame are used up. pack() writes the type and then each entry in the
 * same shape. There is no setter for the table, so callers fill it through the live map returned
 * by getIndex().
 */
package ru.solnovex.epps.frames;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

/**
 * 管理传输索引帧。也就是说，用于同步具有索引表(例如跟踪系统)的长期同步的顺序数据
 * 索引帧列表:<br/>
 * FRAME_TYPE_INDEX
 * 字段列表：
 * <table>
 * <tr><td>Specific</td><td>映射&lt;字符串列表&gt;</td><td>数据源的可用索引</td></tr>
 * <tr><td>Specific</td><td>数据类型</td><td>映射相关的数据类型</td></tr>
 * </table>
 */
public class EPPSFrameIndex extends EPPSFrame {
	/** 数据索引 键/时间戳 */
	protected Map<String, Date> index;
	/** 数据类型 */
	protected EPPSObjectType dataType;

	/**
	 * 空的构造函数
	 */
	public EPPSFrameIndex() {
		type = EPPSFrameType.FRAME_TYPE_INDEX;
		index = new HashMap<String, Date>();
		dataType = EPPSObjectType.UNDEFINED;
	}

	/**
	 * 该构造函数将缓冲区中指定的字节组作为映射索引的帧处理，并从中创建一个实例
	 * @param packet
	 * @param len
	 * @throws OutOfBufferException
	 */
	public EPPSFrameIndex(EPPSBuffer packet, int len)
			throws OutOfBufferException {
		this();
		// The start position lets the loop count only bytes used by this frame, including the type
		// word, against len.
		int pos = packet.getPos();
		dataType = EPPSObjectType.values()[packet.getWord()];
		while (packet.getPos() - pos < len) {
			String key = packet.getString();
			// The long is taken as milliseconds since the epoch, matching getTime() in pack().
			Date val = new Date(packet.getLong());
			// If a key appears twice, only its last timestamp is kept.
			index.put(key, val);
		}
	}

	/**
	 * 获取数据类型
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
	public EPPSFrameIndex setDataType(EPPSObjectType dataType) {
		this.dataType = dataType;
		return this;
	}

	/**
	 * 打包字段
	 */
	@Override
	public EPPSBuffer pack() {
		EPPSBuffer packet = new EPPSBuffer().putWord(dataType.ordinal());
		// HashMap iteration order is unspecified, so entries may go onto the wire in a different
		// order than they were added.
		for (Map.Entry<String, Date> e : index.entrySet()) {
			packet.putString(e.getKey());
			// A null date is written as 0, which the decoder turns into the epoch rather than back
			// into null.
			packet.putLong(e.getValue() == null ? 0 : e.getValue().getTime());
		}
		return pack(packet);
	}

	/**
	 * 以字符串形式返回索引列表
	 */
	@Override
	public String toString() {
		String str = "";
		for (Map.Entry<String, Date> e : index.entrySet()) {
			if (!str.isEmpty()) {
				str += ", ";
			}
			// An empty key prints as From. A non-null date follows a colon in yyyy-MM-dd HH:mm:ss
			// form, using the default time zone.
			str += (e.getKey().isEmpty() ? "From" : e.getKey())
					+ (e.getValue() == null ? "" : ":"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(e.getValue()));
		}
		return "Type: " + dataType.name() + "\n" + str;
	}

	/**
	 * 返回索引
	 * @return
	 */
	public Map<String, Date> getIndex() {
		return index;
	}

}
