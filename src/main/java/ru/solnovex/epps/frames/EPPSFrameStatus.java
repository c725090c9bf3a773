package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Server/Client frame with object status bits.
 */
public class EPPSFrameStatus extends EPPSFrame
{

	protected int alarmStatus;
	protected int faultStatus;
	protected int guardStatus;

	/**
	 * Create new empty status frame.
	 */
	public EPPSFrameStatus()
	{
		super();
		type = EPPSFrameType.FRAME_TYPE_STATUS;
		alarmStatus = 0;
		faultStatus = 0;
		guardStatus = 0;
	}

	/**
	 * Create status frame full by data from {@link ru.solnovex.epps.toolbox.EPPSBuffer}.
	 * 
	 * @param packet
	 *            source buffer, which contain valid status frame.
	 * @throws OutOfBufferException
	 *             buffer ended before get all status bits.
	 */
	public EPPSFrameStatus(EPPSBuffer packet) throws OutOfBufferException
	{
		this();
		alarmStatus = packet.getWord();
		faultStatus = packet.getWord();
		guardStatus = packet.getWord();
	}

	/**
	 * @return value of alarming bits in object.
	 */
	public int getAlarmStatus()
	{
		return alarmStatus;
	}

	/**
	 * Set value of alarming bits in object.
	 * 
	 * @param alarmStatus
	 *            value of alarming bits in object.
	 * @return this instance.
	 */
	public EPPSFrameStatus setAlarmStatus(int alarmStatus)
	{
		this.alarmStatus = alarmStatus;
		return this;
	}

	/**
	 * @return value of fault bits in object.
	 */
	public int getFaultStatus()
	{
		return faultStatus;
	}

	/**
	 * Set value of fault bits in object.
	 * 
	 * @param faultStatus
	 *            value of fault bits in object.
	 * @return this instance.
	 */
	public EPPSFrameStatus setFaultStatus(int faultStatus)
	{
		this.faultStatus = faultStatus;
		return this;
	}

	/**
	 * @return value of guard bits in object.
	 */
	public int getGuardStatus()
	{
		return guardStatus;
	}

	/**
	 * Set value of guard bits in object.
	 * 
	 * @param guardStatus
	 *            value of guard bits in object.
	 * @return this instance.
	 */
	public EPPSFrameStatus setGuardStatus(int guardStatus)
	{
		this.guardStatus = guardStatus;
		return this;
	}

	@Override
	public EPPSBuffer pack()
	{
		return pack(new EPPSBuffer().putWord(alarmStatus).putWord(faultStatus).putWord(guardStatus));
	}

	@Override
	public String toString()
	{
		return "Alarm=" + alarmStatus + ", Fault=" + faultStatus + ", Guard=" + guardStatus;
	}

}
