/*
 * Maps numeric encryption-mode codes to enum constants. Only code 0 is defined, so getValue
 * returns null for any other code.
 */
package ru.solnovex.epps.toolbox;

public enum EPPSEncryptMode {
	ENCRYPT_MODE_NONE(0);
	private final byte code;

	private EPPSEncryptMode(int i) {
		this.code = (byte) i;
	}

	public int getCode() {
		return code;
	}

	public static EPPSEncryptMode getValue(int i) {
		for (EPPSEncryptMode m: EPPSEncryptMode.values())
			if (m.getCode() == i)
				return m;
		return null;
	}
}
