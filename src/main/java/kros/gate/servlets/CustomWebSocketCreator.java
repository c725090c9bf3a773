/*
 * Supplies Jetty with the endpoint object for each WebSocket upgrade by asking the Root singleton
 * for a handler named by its class string.
 */
package kros.gate.servlets;

import kros.common.toolbox.Log;
import kros.core.root.Root;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

class CustomWebSocketCreator implements WebSocketCreator {

	@Override
	public Object createWebSocket(ServletUpgradeRequest req,
			ServletUpgradeResponse resp) {

		try {

			return Root
					.getInstance()
					.requestObject("kros.webarm.rc.driver.RCWebArmHandler", null);

		} catch (Exception ex) {
			Log.log("WEBSocket", "WEBSocket starting exception").error(ex, ex);
		}

		// Reached only when the lookup threw; the exception is logged rather than passed on to
		// Jetty.
		return null;
	}
}
