package kros.common.interfaces;

/**
 * <p>
 * Logger base interface.
 * </p>
 */
public interface ILogger {

	public void log(String text);

	public void log(Exception e);

}
