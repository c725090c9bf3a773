/*
 * Minimal updateable entity carrying a long id; setId returns the same type for chaining.
 */
package kros.common.interfaces;

public interface IResponsible extends IUpdateable<IResponsible> {

	public long getId();

	public IResponsible setId(long id);

}
