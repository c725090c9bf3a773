package kros.common.interfaces;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

public interface IKrosGateUser {

	/**
	 * Gets user identifier.
	 */
	public long getId();

	/**
	 * Sets user identifier.
	 */
	public IKrosGateUser setId(long value);

	/**
	 * Gets user login.
	 */
	public String getLogin();

	/**
	 * Sets user login.
	 */
	public IKrosGateUser setLogin(String value);

	/**
	 * Gets user md5 password.
	 */
	public String getMd5Password();

	/**
	 * Sets user md5 password.
	 */
	public IKrosGateUser setMd5Password(String value);

	/**
	 * Gets user name.
	 */
	public String getName();

	/**
	 * Sets user name.
	 */
	public IKrosGateUser setName(String value);

	/**
	 * Gets user time zone.
	 */
	public String getTimeZone();

	/**
	 * Sets user time zone.
	 */
	public IKrosGateUser setTimeZone(String value);

	/**
	 * Gets flags.
	 */
	public int getFlags();

	/**
	 * Sets flags.
	 */
	public IKrosGateUser setFlags(int value);

	/**
	 * Gets role id.
	 */
	public long getRoleID();

	/**
	 * Sets role id.
	 */
	public IKrosGateUser setRoleID(long value);

	/**
	 * Gets user email.
	 */
	public String getEmail();

	/**
	 * Sets user email.
	 */
	public IKrosGateUser setEmail(String value);

	/**
	 * Gets creation time.
	 */
	public Date getCreated();

	/**
	 * Sets creation time.
	 */
	public IKrosGateUser setCreated(Date value);

	/**
	 * Gets last activity time.
	 */
	public Date getLastActivity();

	/**
	 * Sets last activity time.
	 */
	public IKrosGateUser setLastActivity(Date value);

	/**
	 * Gets updating time.
	 */
	public Date getUpdated();

	/**
	 * Sets updating time.
	 */
	public IKrosGateUser setUpdated(Date value);

	/**
	 * Gets user uuid.
	 */
	public UUID getUuid();

	/**
	 * Sets user uuid.
	 */
	public IKrosGateUser setUuid(UUID value);

	/**
	 * Updates timestamp.
	 */
	public void update();

	/**
	 * Checks whether user is deleted.
	 */
	public boolean isDeleted();

	/**
	 * Sets deletion flag.
	 */
	public void setDeleted(boolean value);

	/**
	 * Checks whether user is super user.
	 */
	public boolean isSuperUser();

	/**
	 * Sets super user flag.
	 */
	public void setSuperUser(boolean value);

	/**
	 * Gets user permissions.
	 */
	public Set<Long> getPermissions();

	/**
	 * Sets user permissions.
	 */
	public IKrosGateUser setPermissions(Set<Long> value);

	/**
	 * Sets user permission.
	 */
	public IKrosGateUser setPermission(Long value);

	/**
	 * Gets user token.
	 */
	public String getToken();

	/**
	 * Sets user token.
	 */
	public IKrosGateUser setToken(String value);

	/**
	 * Checks whether user is WebArm client.
	 */
	public boolean isWebArmUser();

	/**
	 * Sets WebArm flag for user.
	 */
	public void setWebArmUser(boolean value);


}
