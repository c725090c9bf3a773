/*
 * Single-method handler that maps any Object to an Object result.
 */
package kros.common.interfaces;

public interface IReactor {

	public Object handle(Object o);

}
