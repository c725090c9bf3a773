/*
 * Describes a held item: a Serializable payload stored with a time, a broadcast name, integer
 * flags and a processed marker. Every setter returns the hold for chaining. IBroadcast.hold
 * accepts the same Serializable payload type.
 */
package kros.common.interfaces;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Hold base interface.
 * </p>
 */
public interface IHold extends IUpdateable<IHold>, Serializable {

	public long getId();

	public IHold setId(long id);

	public Date getTime();

	public IHold setTime(Date time);

	public String getBroadcastName();

	public IHold setBroadcastName(String broadcastName);

	public int getFlags();

	public IHold setFlags(int flags);

	public Serializable getData();

	public IHold setData(Serializable data);

	public boolean isProcessed();

	public IHold setProcessed(boolean processed);

}
