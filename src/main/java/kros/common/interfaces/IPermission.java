/*
 * Describes a named permission with integer flags and a boxed Long id, which can therefore be
 * null; every setter chains.
 */
package kros.common.interfaces;

public interface IPermission {

	public Long getID();

	public IPermission setID(Long value);

	public String getName();

	public IPermission setName(String value);

	public int getFlags();

	public IPermission setFlags(int value);

}
