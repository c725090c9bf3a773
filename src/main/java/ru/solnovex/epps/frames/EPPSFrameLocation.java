package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * EPPS地理定位框架处理类<br/>
 * EPPS地理定位框架列表:<br/>
 * FRAME_TYPE_LOCATION<br/>
 * 当地理定位框架中包含用于管理纬度，经度，速度，航向，高度，有效性和可见卫星号的字段时。字段列表如下：
 * <table>
 * <tr><td>Specific</td><td>Real</td><td>纬度度数</td></tr>
 * <tr><td>Specific</td><td>Real</td><td>经度度数</td></tr>
 * <tr><td>Specific</td><td>Real</td><td>速度，以米/秒表示</td></tr>
 * <tr><td>Specific</td><td>Real</td><td>航向，以度为单位</td></tr>
 * <tr><td>Specific</td><td>Real</td><td>米的高度</td></tr>
 * <tr><td>Specific</td><td>Bool</td><td>点有效标志</td></tr>
 * <tr><td>Specific</td><td>小</td><td>可见卫星数</td></tr>
 * </table>
**/
public class EPPSFrameLocation extends EPPSFrame {
	/** 纬度 */
	protected double lat;
	/** 经度 */
	protected double lng;
	/** 速度，以米/秒表示 */
	protected double speed;
	/** 航向（以度为单位） */
	protected double dir;
	/** Altitude in meters */
	protected double alt;
	/** 点验证标志 */
	protected boolean valid;
	/** 可见卫星数量 */
	protected int sats;

	/**
	 * 空的构造函数
	 */
	public EPPSFrameLocation() {
		type = EPPSFrameType.FRAME_TYPE_LOCATION;
		lat = 0.0;
		lng = 0.0;
		speed = 0.0;
		dir = 0.0;
		alt = 0.0;
		valid = false;
		sats = 0;
	}

	/**
	 * 构造函数将缓冲区的内容作为附加到的地理位置做处理，并从中创建地理位置实例
	 * @param packet
	 * @throws OutOfBufferException
	 */
	public EPPSFrameLocation(EPPSBuffer packet) throws OutOfBufferException {
		this();
		lat = packet.getDWord() / 1000000.0;
		lng = packet.getDWord() / 1000000.0;
		speed = packet.getWord() / 100.0;
		dir = packet.getWord() / 100.0;
		alt = packet.getWord();
		valid = packet.getByte() != 0;
		sats = packet.getByte();
	}

	/**
	 * 获取纬度
	 * 
	 * @return
	 */
	public double getLat() {
		return lat;
	}

	/**
	 * 设置纬度
	 * 
	 * @param lat
	 * @return
	 */
	public EPPSFrameLocation setLat(double lat) {
		this.lat = lat;
		return this;
	}

	/**
	 * 获取经度
	 * 
	 * @return
	 */
	public double getLng() {
		return lng;
	}

	/**
	 * 设置经度
	 * 
	 * @param lng
	 * @return
	 */
	public EPPSFrameLocation setLng(double lng) {
		this.lng = lng;
		return this;
	}

	/**
	 * 获取速度，以米/秒为单位
	 * 
	 * @return
	 */
	public double getSpeed() {
		return speed;
	}

	/**
	 * 设置速度，以米/秒为单位
	 * 
	 * @param speed
	 * @return
	 */
	public EPPSFrameLocation setSpeed(double speed) {
		this.speed = speed;
		return this;
	}

	/**
	 * 获取航向（以度为单位）
	 * 
	 * @return
	 */
	public double getDir() {
		return dir;
	}

	/**
	 * 设置航向，以度为单位
	 * 
	 * @param dir
	 * @return
	 */
	public EPPSFrameLocation setDir(double dir) {
		this.dir = dir;
		return this;
	}

	/**
	 * 获取高度（以米为单位）
	 * 
	 * @return
	 */
	public double getAlt() {
		return alt;
	}

	/**
	 * 设置高度（以米为单位）
	 * 
	 * @param alt
	 * @return
	 */
	public EPPSFrameLocation setAlt(double alt) {
		this.alt = alt;
		return this;
	}

	/**
	 * 获取点有效标志
	 * 
	 * @return
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * 设置点有效标志
	 * 
	 * @param valid
	 * @return
	 */
	public EPPSFrameLocation setValid(boolean valid) {
		this.valid = valid;
		return this;
	}

	/**
	 * 获取可见卫星的数量
	 * 
	 * @return
	 */
	public int getSats() {
		return sats;
	}

	/**
	 * 设置可见卫星的数量
	 * 
	 * @param sats
	 * @return
	 */
	public EPPSFrameLocation setSats(int sats) {
		this.sats = sats;
		return this;
	}

	/**
	 * 将位置转换为打包格式
	 */
	@Override
	public EPPSBuffer pack() {
		return pack(new EPPSBuffer()
				.putDWord(new Double(lat * 1000000).longValue())
				.putDWord(new Double(lng * 1000000).longValue())
				.putWord(new Double(speed * 100).intValue())
				.putWord(new Double(dir * 100).intValue())
				.putWord(new Double(alt).intValue()).putByte(valid ? 1 : 0)
				.putWord(sats));
	}

	/**
	 * 将非打包位置转换为以列出的字符串{@link ru.solnovex.epps.frames.EPPSFrameLocation}
	 */
	@Override
	public String toString() {
		return String
				.format("Lat=%.6f, Lng=%.6f, Speed=%.6f, Dir=%.6f, Alt=%.6f, Valid=%b, Sats=%d",
						lat, lng, speed, dir, alt, valid, sats);
	}

}
