package kros.common.primitives;

import java.io.Serializable;

/**
 * <p>
 * Географическое положение объекта (широта и долгота в градусах).
 * </p>
 * Северная широта и восточная долгота положительные, южная и западная - отрицательные.
 */
public class Location implements Serializable {

	private static final long	serialVersionUID	= 1L;

	// Источник координат
	protected String			source				= "";

	// Широта
	protected double			latitude			= 0;

	// Долгота
	protected double			longitude			= 0;

	public Location() {
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
