package kros.common.interfaces;

/**
 * <p>
 * Class that represents <code>IUpdateable</code> type.
 * </p>
 */
public interface IUpdateable<T> {

	public boolean isActualized();

	public T setActualized(boolean actualized);

	public T signalUpdate() throws Exception;

}
