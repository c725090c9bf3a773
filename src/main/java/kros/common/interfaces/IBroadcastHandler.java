/*
 * Single-method callback that accepts any Serializable payload and may throw while handling it.
 */
package kros.common.interfaces;

import java.io.Serializable;

public interface IBroadcastHandler {

	void broadcast(Serializable data) throws Exception;

}
