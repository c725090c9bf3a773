/*
 * Describes a named, typed parameter owned by a parent id. Its value is exposed both as an Object
 * through get and set and as a String through getValue and setValue, and every setter returns the
 * parameter for chaining.
 */
package kros.common.interfaces;

import java.io.Serializable;

/**
 * <p>
 * Parameter base interface.
 * </p>
 */
public interface IParameter extends IUpdateable<IParameter>, Serializable {

	public Object get();

	public String getDescription();

	public long getId();

	public String getName();

	public long getParentId();

	/**
	 * The type is a plain String here, not an enum.
	 */
	public String getType();

	public String getValue();

	public IParameter set(Object value);

	public IParameter setDescription(String value);

	public IParameter setId(long value);

	public IParameter setName(String value);

	public IParameter setParentId(long value);

	public IParameter setType(String value);

	public IParameter setValue(String value);

}
