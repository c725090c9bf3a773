/*
 * Generic contract for converting an object into a ByteBuffer and reading one back into a T, with
 * a TimeZone passed on both sides.
 */
package kros.common.interfaces;

import java.util.TimeZone;

import kros.common.exceptions.IncomatibleObjectTypeException;
import kros.common.toolbox.ByteBuffer;

/**
 * <p>
 * Class that represents <code>IPackable</code> type.
 * </p>
 */
public interface IPackable<T> {

	public ByteBuffer pack(TimeZone timezone);

	/**
	 * Returns a T built from the packet and may throw IncomatibleObjectTypeException, the only
	 * checked exception declared.
	 */
	public T apply(TimeZone timezone, ByteBuffer packet)
			throws IncomatibleObjectTypeException;

}
