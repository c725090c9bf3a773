/*
 * Records where data comes from: a numeric origin id, object and device ids, a group number, an
 * observation point number, a user id and an optional source id. The buffer constructor reads
 * these in a fixed order, and pack() writes them in the same order with the source id always last.
 * The interface setters take Object: three of them cast to String, while setSourceId uses
 * toString(). String fields start empty and numbers start at zero.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSFrameOrigin;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS原点帧处理类<br/>
 * EPPS原点帧列表:<br/>
 * FRAME_TYPE_ORIGIN<br/><br/>
 * 该类用于处理原始帧，字段如下：
 * <table>
 * <tr><td>Specific</td><td>长整数</td><td>原点ID</td></tr>
 * <tr><td>Specific</td><td>字符串</td><td>对象ID</td></tr>
 * <tr><td>Specific</td><td>字符串</td><td>设备ID</td></tr>
 * <tr><td>Specific</td><td>整数</td><td>组号</td></tr>
 * <tr><td>Specific</td><td>整数</td><td>观察点号</td></tr>
 * <tr><td>Specific</td><td>字符串</td><td>用户识别号</td></tr>
 * <tr><td>Specific</td><td>字符串</td><td>数据源代码</td></tr>
 * </table>
 * 缓冲区中缺少数据源代码时，该字段保持为空。
 */
public class EPPSFrameOrigin extends EPPSFrame implements IEPPSFrameOrigin {

	/** 原点的唯一号码 */
	protected long originId;
	/** 对象的唯一标识号 */
	protected String objectId;
	/** 设备的标识符 */
	protected String deviceId;
	/** 数据源组号 */
	protected int groupNumber;
	/** 观察点号 */
	protected int pointNumber;
	/** 用户识别号 */
	protected String userId;
	/** 数据源标识符 */
	protected String sourceId;

	/**
	 * 空的构造函数
	 */
	public EPPSFrameOrigin() {
		type = EPPSFrameType.FRAME_TYPE_ORIGIN;
		originId = 0;
		objectId = "";
		deviceId = "";
		groupNumber = 0;
		pointNumber = 0;
		userId = "";
		sourceId = "";
	}

	/**
	 * 该构造函数从缓冲区读取字段，并从中创建一个实例
	 * @param packet
	 * @throws OutOfBufferException
	 */
	public EPPSFrameOrigin(EPPSBuffer packet) throws OutOfBufferException {
		this();
		// The read order must match pack() exactly. Shifting one read misaligns every field after
		// it.
		originId = packet.getDWord();
		objectId = packet.getString();
		deviceId = packet.getString();
		groupNumber = packet.getWord();
		pointNumber = packet.getWord();
		userId = packet.getString();
		// The source id is the last field, so a sender can leave it out. Running out of buffer
		// here is caught, and sourceId keeps the empty string set by the default constructor.
		try {
			sourceId = packet.getString();
		} catch (OutOfBufferException e) {
			// 数据源代码是可选字段
		}
	}

	/**
	 * 返回唯一的数字原点标识符
	 * @return
	 */
	@Override
	public long getOriginId() {
		return originId;
	}

	/**
	 * 设置唯一的数字原点标识符
	 * @param originId
	 * @return
	 */
	@Override
	public EPPSFrameOrigin setOriginId(long originId) {
		this.originId = originId;
		return this;
	}

	/**
	 * 获取此原点的唯一对象标识符
	 * @return
	 */
	@Override
	public Object getObjectId() {
		return objectId;
	}

	/**
	 * 设置此原点的唯一对象标识符
	 * @param objectId
	 * @return
	 */
	@Override
	public EPPSFrameOrigin setObjectId(Object objectId) {
		// The cast throws ClassCastException for any argument that is not a String. The same
		// applies to setDeviceId and setUserId.
		this.objectId = (String)objectId;
		return this;
	}

	/**
	 * 获取此原点的唯一设备标识符
	 * @return
	 */
	@Override
	public Object getDeviceId() {
		return deviceId;
	}

	/**
	 * 设置此原点的唯一设备标识符
	 * @param deviceId
	 * @return
	 */
	@Override
	public EPPSFrameOrigin setDeviceId(Object deviceId) {
		this.deviceId = (String)deviceId;
		return this;
	}

	/**
	 * 返回此起源的组号
	 * 
	 * @return
	 */
	@Override
	public int getGroupNumber() {
		return groupNumber;
	}

	/**
	 * 设置起点的组号
	 * @param groupNumber
	 * @return
	 */
	@Override
	public EPPSFrameOrigin setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
		return this;
	}

	/**
	 * 获取观察点号
	 * @return
	 */
	@Override
	public int getPointNumber() {
		return pointNumber;
	}

	/**
	 * 设置观察点号
	 * @param pointNumber
	 * @return
	 */
	@Override
	public EPPSFrameOrigin setPointNumber(int pointNumber) {
		this.pointNumber = pointNumber;
		return this;
	}

	/**
	 * 获取用户号码
	 * @return
	 */
	@Override
	public Object getUserId() {
		return userId;
	}

	/**
	 * 设置用户号码
	 * @param userId
	 * @return
	 */
	@Override
	public EPPSFrameOrigin setUserId(Object userId) {
		this.userId = (String)userId;
		return this;
	}

	/**
	 * 将字段打包成帧
	 */
	@Override
	public EPPSBuffer pack() {
		return pack(new EPPSBuffer().putDWord(originId).putString(objectId)
				.putString(deviceId).putWord(groupNumber).putWord(pointNumber)
				.putString(userId).putString(sourceId));
	}

	/**
	 * 从中创建一个可读性强的信息字符串
	 */
	@Override
	public String toString() {
		return "Orig=" + originId + ", Obj=" + objectId + ", Dev=" + deviceId
				+ ", Grp=" + groupNumber + ", Pt=" + pointNumber + ", User="
				+ userId + ", Src=" + sourceId;
	}

	/**
	 * 获取源标识符
	 * @return
	 */
	@Override
	public Object getSourceId() {
		return sourceId;
	}

	/**
	 * 设置源标识符
	 * @param sourceId
	 * @return
	 */
	@Override
	public EPPSFrameOrigin setSourceId(Object sourceId) {
		// Unlike the other Object setters, this one accepts any object and stores its string form.
		// For example, an Integer 42 is stored as "42".
		this.sourceId = sourceId.toString();
		return this;
	}
}
