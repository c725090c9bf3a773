/*
 * Minimal updateable user entity with a long id; its setId returns IResponsible rather than IUser.
 */
package kros.common.interfaces;

public interface IUser extends IUpdateable<IUser> {

	public long getId();

	public IResponsible setId(long id);

}
