package kros.common.interfaces;

public interface IKrosGateUserHandler {

	/**
	 * <p>
	 * Gets user by login.
	 * </p>
	 *
	 * @throws Exception
	 */
	public IKrosGateUser get(String login) throws Exception;

}
