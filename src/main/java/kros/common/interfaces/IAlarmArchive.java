/*
 * Declares a mutable record of an archived alarm that ties a device number and an envelope id to
 * start and abort times, a user and an integer flag set.
 */
package kros.common.interfaces;

import java.util.Date;

public interface IAlarmArchive {

	long getId();
	void setId(long id);

	String getDeviceNumber();
	void setDeviceNumber(String deviceNumber);

	long getEnvelopeId();
	void setEnvelopeId(long envelopeId);

	Date getAbortTime();
	void setAbortTime(Date abortTime);

	Date getStartTime();
	void setStartTime(Date startTime);

	String getUser();
	void setUser(String user);

	int getFlags();
	void setFlags(int flags);

}
