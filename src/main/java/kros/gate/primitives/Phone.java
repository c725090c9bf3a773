/*
 * Holds one SIM phone record, with its active, SMS-enabled and actualized states packed as bits in
 * one int. Every setter except setActualized compares the new value with the old one and raises
 * the actualized bit when they differ. That bit is cleared only by setActualized(false).
 * normalizePhoneNumber is a standalone helper that reduces a number to digits and formats
 * eleven-digit numbers that start with 7 or 8.
 */
package kros.gate.primitives;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kros.common.interfaces.IPhone;

public class Phone implements IPhone, Serializable {

	/**
	 * Bit 0 is actualized, bit 1 active and bit 2 SMS enabled; each boolean getter tests its own
	 * bit.
	 */
	private final static int
		FLAG_ACTUALIZED							= 0x00_00_00_01,
		FLAG_ACTIVE								= 0x00_00_00_02,
		FLAG_ENABLE_SMS							= 0x00_00_00_04;

	protected long id							= -1;
	protected long parentId						= -1;
	protected String phoneNumber				= "";
	protected int simNumber						= 0;
	protected String description				= "";
	protected double balance					= 0.0;
	protected double balanceLimit				= 0.0;
	protected String ccid						= "";
	/**
	 * A new object starts with only the actualized bit set, with active and SMS off.
	 */
	protected int flags							= FLAG_ACTUALIZED;

	@Override public String getPhoneNumber()							{ return phoneNumber; }
	@Override public int getSimNumber()									{ return simNumber; }
	@Override public boolean isActive()									{ return (flags & FLAG_ACTIVE) != 0; }
	@Override public boolean isEnableSms()								{ return (flags & FLAG_ENABLE_SMS) != 0; }
	@Override public boolean isActualized()								{ return (flags & FLAG_ACTUALIZED) != 0; }
	@Override public IPhone signalUpdate() throws Exception { return this; }
	@Override public double getBalance()								{ return balance; }
	@Override public double getBalanceLimit()							{ return balanceLimit; }
	@Override public String getCcid()									{ return ccid; }
	@Override public String getDescription()							{ return description; }

	@Override
	public IPhone setPhoneNumber(String number) {
		// equals returns false for a null argument, so null is stored and counts as a change.
		if (!phoneNumber.equals(number)) setActualized(true);
		phoneNumber = number;
		return this;
	}

	@Override
	public IPhone setSimNumber(int simNumber) {
		if (this.simNumber != simNumber) setActualized(true);
		this.simNumber = simNumber;
		return this;
	}

	@Override
	public IPhone setActive(boolean yes) {
		// The check runs before the bit changes, so actualized rises only on a real change:
		// setActive(true) on flags 0b011 leaves 0b011.
		if (isActive() != yes) setActualized(true);
		if (yes)
			flags |= FLAG_ACTIVE;
		else
			flags &= ~FLAG_ACTIVE;
		return this;
	}

	@Override
	public IPhone setEnableSms(boolean yes) {
		if (isEnableSms() != yes) setActualized(true);
		if (yes)
			flags |= FLAG_ENABLE_SMS;
		else
			flags &= ~FLAG_ENABLE_SMS;
		return this;
	}

	@Override
	public IPhone setActualized(boolean yes) {
		// Touches only bit 0, so clearing it on 0b111 gives 0b110 and keeps active and SMS.
		if (yes)
			flags |= FLAG_ACTUALIZED;
		else
			flags &= ~FLAG_ACTUALIZED;
		return this;
	}

	@Override
	public IPhone setBalance(double balance) {
		// Doubles are compared exactly, so even a tiny difference counts as a change.
		if (this.balance != balance) setActualized(true);
		this.balance = balance;
		return this;
	}

	@Override
	public IPhone setBalanceLimit(double limit) {
		if (balanceLimit != limit) setActualized(true);
		balanceLimit = limit;
		return this;
	}

	@Override
	public IPhone setCcid(String ccid) {
		if (!this.ccid.equals(ccid)) setActualized(true);
		this.ccid = ccid;
		return this;
	}


	/**
	 * Returns void, unlike the other setters, so it cannot be chained.
	 */
	@Override
	public void setDescription(String description) {
		if (!this.description.equals(description)) setActualized(true);
		this.description = description;
	}


	/**
	 * Keeps only the digits of src, and a null src throws NullPointerException. With at least
	 * eleven digits and a leading 7 or 8, that digit is dropped and the next ten are formatted: "8
	 * 912 345-67-89" gives "89123456789", then "9123456789", then "+7 (912)-345-6789". Any other
	 * input returns bare digits, so "12-34" gives "1234".
	 */
	public static String normalizePhoneNumber(String src) {
		String dst = "";
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			if (Character.isDigit(ch)) {
				dst += src.charAt(i);
			}
		}
		if (dst.length() >= 11 && (dst.charAt(0) == '7' || dst.charAt(0) == '8')) {
			dst = dst.substring(1);
			// At least ten digits remain here, so find always matches the first ten, and any
			// further digits are dropped.
			Pattern phoneNumber = Pattern.compile("(\\d{3})(\\d{3})(\\d{4})");
			Matcher matcher = phoneNumber.matcher(dst);
			if (matcher.find()) {
				return "+7 (" + matcher.group(1) + ")-" + matcher.group(2) + "-" + matcher.group(3);
			}
		}
		return dst;
	}

	@Override
	public long getParentId() {
		return parentId;
	}

	@Override
	public IPhone setParentId(long deviceId) {
		if (parentId != deviceId) setActualized(true);
		parentId = deviceId;
		return this;
	}

	public long getId() {
		return id;
	}

	public IPhone setId(long id) {
		// Changing the id also marks the object actualized.
		if (this.id != id) setActualized(true);
		this.id = id;
		return this;
	}

}
