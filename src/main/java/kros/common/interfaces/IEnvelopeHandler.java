package kros.common.interfaces;

import java.util.List;

import kros.envelope.interfaces.IEnvelope;

/**
 * <p>
 * Envelope handler.
 * </p>
 */
public interface IEnvelopeHandler {

	/**
	 * Primitively processes a specified envelope of a {@link IReceiver}
	 */
	public void handle(IEnvelope envelope) throws Exception;

	/**
	 * Saves a processing timing and sets the current timing
	 */
	public void addProcessTiming(long time);

	/**
	 * Gets the current timing
	 */
	public long getProcessTiming();

	/**
	 * Gets the current traffic for last specified ms
	 */
	public int getTraffic(long period) throws Exception;

	/**
	 * Adds a hook which is called before an envelope is processed
	 */
	public void addHook(IReactor envelopeHook);

	/**
	 * Removes a hook which is called before an envelope is processed
	 */
	public void removeHook(IReactor envelopeHook);

	/**
	 * Gets current list of hooks called before an envelope is processed
	 */
	public List<IReactor> getHooks();

}
