package ru.solnovex.epps.frames;

import java.util.Date;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

/**
 * Client/Server frame contains parameter value
 *
 */
public class EPPSFrameParameter extends EPPSFrame
{

	protected String paramName;
	protected int paramType;
	protected Object paramValue;

	/**
	 * Create empty parameter frame.
	 */
	public EPPSFrameParameter()
	{
		super();
		type = EPPSFrameType.FRAME_TYPE_PARAMETER;
		paramType = 0;
		paramValue = null;
	}

	/**
	 * Create parameter frame from {@link ru.solnovex.epps.toolbox.EPPSBuffer}.
	 * 
	 * @param packet
	 *            source buffer.
	 * @param stop
	 *            final position of parameter frame in buffer.
	 * @throws OutOfBufferException
	 *             source buffer ended before frame.
	 */
	public EPPSFrameParameter(final EPPSBuffer packet, final int stop) throws OutOfBufferException
	{
		// Runs the no-argument constructor first so the frame type is set before any field is
		// read.
		this();
		paramName = packet.getString();
		paramType = packet.getByte();
		// type codes are ASCII letters
		switch(paramType)
		{
			case 'S':
			{
				// S and X values have no length prefix and take every byte up to the absolute
				// position stop. Both directions use the platform default charset.
				paramValue = new String(packet.getBytes(stop - packet.getPos()));
				break;
			}
			case 'X':
			{
				paramValue = packet.getBytes(stop - packet.getPos());
				break;
			}
			case 'T':
			{
				// The wire holds seconds and Date takes milliseconds; 1000L forces long
				// arithmetic, so 5 becomes 5000 ms.
				paramValue = new Date(packet.getDWord() * 1000L);
				break;
			}
			case 'B':
			{
				paramValue = packet.getByte() != 0;
				break;
			}
			case 'F':
			{
				paramValue = packet.getFloat();
				break;
			}
			case 'D':
			{
				paramValue = packet.getDouble();
				break;
			}
			case 'I':
			{
				paramValue = packet.getWord();
				break;
			}
			case 'L':
			{
				paramValue = packet.getDWord();
				break;
			}
		}
	}

	@Override
	public EPPSBuffer pack()
	{
		// Name, then type code, then value: this order must match the reading constructor.
		EPPSBuffer data = new EPPSBuffer().putString(paramName).putByte(paramType);
		// For an unknown type code only the name and type are written, and the reader leaves the
		// value null.
		switch(paramType)
		{
			case 'S':
			{
				data.append(((String)paramValue).getBytes());
				break;
			}
			case 'X':
			{
				data.append((byte[])paramValue);
				break;
			}
			case 'B':
			{
				data.putByte((Boolean)paramValue ? 1 : 0);
				break;
			}
			case 'F':
			{
				data.putFloat((Float)paramValue);
				break;
			}
			case 'D':
			{
				data.putDouble((Double)paramValue);
				break;
			}
			case 'T':
			{
				// Integer division drops milliseconds, so 1999 ms is sent as 1 second.
				data.putDWord(((Date)paramValue).getTime() / 1000L);
				break;
			}
			case 'I':
			{
				data.putWord((Integer)paramValue);
				break;
			}
			case 'L':
			{
				data.putDWord((Long)paramValue);
				break;
			}
		}
		return pack(data);
	}

	@Override
	public String toString()
	{
		return String.format("Name=%s, Type=%c, Value=%s", paramName, paramType, paramValue);
	}

	/**
	 * @return name of parameter.
	 */
	public String getParamName()
	{
		return paramName;
	}

	/**
	 * Set name of parameter.
	 * 
	 * @param paramName
	 *            name of parameter.
	 * @return this instance.
	 */
	public EPPSFrameParameter setParamName(String paramName)
	{
		this.paramName = paramName;
		return this;
	}

	/**
	 * @return type code for parameter.
	 */
	public int getParamType()
	{
		return paramType;
	}

	/**
	 * Set type for parameter.
	 * 
	 * @param paramType
	 *            type code for parameter.
	 * @return this instance.
	 */
	public EPPSFrameParameter setParamType(int paramType)
	{
		this.paramType = paramType;
		return this;
	}

	/**
	 * @return value of parameter.
	 */
	public Object getParamValue()
	{
		return paramValue;
	}

	/**
	 * Set value for parameter.
	 * 
	 * @param paramValue
	 *            value for parameter.
	 * @return this instance.
	 */
	public EPPSFrameParameter setParamValue(Object paramValue)
	{
		this.paramValue = paramValue;
		return this;
	}

}
