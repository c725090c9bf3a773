/*
 * Numeric frame-type codes as carried in the frame header. Code 3 is unassigned, and 65535 stands
 * for an unknown type.
 */
package ru.solnovex.epps.toolbox;

public enum EPPSFrameType {
	FRAME_TYPE_RESULT(0),
	FRAME_TYPE_LIST(1),
	FRAME_TYPE_MESSAGE(2),
	FRAME_TYPE_ORIGIN(4),
	FRAME_TYPE_LOCATION(5),
	FRAME_TYPE_VALUE(6),
	FRAME_TYPE_SOURCE(7),
	FRAME_TYPE_RECEIVED(8),
	FRAME_TYPE_MSGTEXT(9),
	FRAME_TYPE_COLOR(10),
	FRAME_TYPE_BACKGROUND(11),
	FRAME_TYPE_IMAGE_NAME(12),
	FRAME_TYPE_IMAGE_DATA(13),
	FRAME_TYPE_STATUS(14),
	FRAME_TYPE_PARAMETER(15),
	FRAME_TYPE_OBJECT(16),
	FRAME_TYPE_SENSORS_STATUS(17),
	FRAME_TYPE_BINARY(18),
	FRAME_TYPE_INDEX(19),
	FRAME_TYPE_IDENT(20),
	FRAME_TYPE_UNKNOWN(65535);

	private final int code;

	private EPPSFrameType(int i) {
		this.code = i;
	}

	public int getCode() {
		return code;
	}

	//можно обработать нежизнеспособные значения
	public static EPPSFrameType getValue(int i) {
		// Linear search over all constants. It returns null when no code matches, which callers
		// such as the frame factory must check.
		for (EPPSFrameType m: EPPSFrameType.values())
			if (m.getCode() == i)
				return m;
		return null;
	}

}
