package ru.solnovex.epps.interfaces;

/**
 * Interface to custom loggers integration in server and clients.
 */
public interface IEPPSLogger
{

	/**
	 * Any log massage from client or server.
	 * 
	 * @param message
	 *            text of loggable info or error.
	 */
	void log(String message);

	/**
	 * Any exception from client.
	 * 
	 * @param e
	 *            exception to log.
	 */
	void log(Exception e);

}
