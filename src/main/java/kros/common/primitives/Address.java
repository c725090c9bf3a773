/*
 * Holds an object address as one string that is never null: the constructor and the setter both
 * turn null into an empty string, and toString returns that text.
 */
package kros.common.primitives;

import java.io.Serializable;

/**
 * <p>
 * Адрес объекта. Хранится одной строкой.
 * </p>
 */
public class Address implements Serializable {

	private static final long	serialVersionUID	= 1L;

	// Адрес одной строкой
	protected String			text				= "";

	public Address() {
	}

	public Address(String text) {
		this.text = text == null ? "" : text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	@Override
	public String toString() {
		return text;
	}
}
