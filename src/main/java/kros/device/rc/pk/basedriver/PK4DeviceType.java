/*
 * Maps numeric device codes to a device family and a display text, with lookups by code or by
 * constant name. Codes are not unique: 2413, 2420, 2426, 2443, 2444 and 2463 each appear under two
 * constants.
 */
package kros.device.rc.pk.basedriver;

public enum PK4DeviceType
{
	J1439(1439, PK4DeviceCategory.PPKOP, "ППКОП 4 IP/GPRS"),
	J1839(1839, PK4DeviceCategory.PPKOP, "ППКОП 8 IP/GPRS"),
	J1939(1939, PK4DeviceCategory.PPKOP, "ППКОП 16 IP/GPRS"),
	J1431(1431, PK4DeviceCategory.PPKOP, "ППКОП 4 IP/GPRS"),
	J1831(1831, PK4DeviceCategory.PPKOP, "ППКОП 8 IP/GPRS"),
	J1931(1931, PK4DeviceCategory.PPKOP, "ППКОП 16 IP/GPRS"),
	J1433(1433, PK4DeviceCategory.PPKOP, "ППКОП 4 IP/GPRS"),
	J1833(1833, PK4DeviceCategory.PPKOP, "ППКОП 8 IP/GPRS"),
	J1933(1933, PK4DeviceCategory.PPKOP, "ППКОП 16 IP/GPRS"),
	J2413(2413, PK4DeviceCategory.UOO, "УОО 4.01 IP/GPRS"),
	J2443(2443, PK4DeviceCategory.UOO, "УОО 4 IP/GPRS"),
	J2463(2463, PK4DeviceCategory.UOO, "УОО 4 IP/GPRS/Wi-Fi"),
	J2444(2444, PK4DeviceCategory.UOO, "УОО 4 IP/GPRS"),
	J1043(1043, PK4DeviceCategory.PPKOP_R, "ППКОП-Р IP/GPRS"),

	J2420(2420, PK4DeviceCategory.JUPITER, "ЮПИТЕР"),

	/**
	 * Shares code 2420 with J2420, and getValue(int) scans in declaration order, so 2420 always
	 * yields J2420 and this constant can only be found by name.
	 */
	S2420(2420, PK4DeviceCategory.SATURN, "САТУРН"),
	J2426(2426, PK4DeviceCategory.JUPITER, "ЮПИТЕР"),
	S2426(2426, PK4DeviceCategory.SATURN, "САТУРН"),
	S2443(2443, PK4DeviceCategory.SATURN, "САТУРН"),
	S2444(2444, PK4DeviceCategory.SATURN, "САТУРН"),
	S2463(2463, PK4DeviceCategory.SATURN, "САТУРН"),
	S2413(2413, PK4DeviceCategory.SATURN, "САТУРН"),
	S2813(2813, PK4DeviceCategory.SATURN, "САТУРН");

	private final PK4DeviceCategory category;
	private final int code;
	private final String description;

	/**
	 * This is mutable state on an enum constant, and each constant is a single shared instance, so
	 * a setVersion call is seen by every holder of that constant.
	 */
	private String version = "";

	private PK4DeviceType(int code, PK4DeviceCategory category, String description)
	{
		this.code = code;
		this.category = category;
		this.description = description;
	}

	public int getCode()
	{
		return code;
	}

	public PK4DeviceCategory getCategory()
	{
		return category;
	}

	/**
	 * Scans the constants in order and returns the first one with this code, or null if none has
	 * it; for example 2443 returns J2443 (UOO), never S2443.
	 */
	public static PK4DeviceType getValue(int code)
	{
		for (PK4DeviceType m : PK4DeviceType.values())
			if (m.getCode()==code)
				return m;
		return null;
	}

	/**
	 * Matches the exact constant name, such as "S2443", and returns null when nothing matches; a
	 * null key throws NullPointerException from key.equals.
	 */
	public static PK4DeviceType getValue(String key)
	{
		for (PK4DeviceType m : PK4DeviceType.values())
			if (key.equals(m.name()))
				return m;
		return null;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * Appends the code in parentheses, so J2413 gives its text followed by " (2413)".
	 */
	public String getDescription()
	{
		return description+" ("+code+")";
	}

}
