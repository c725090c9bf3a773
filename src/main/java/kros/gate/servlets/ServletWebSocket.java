/*
 * Jetty WebSocket servlet that serves upgraded connections with SessionHandler endpoints.
 */
package kros.gate.servlets;

import kros.gate.http.SessionHandler;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class ServletWebSocket extends WebSocketServlet {     
    @Override
    public void configure(WebSocketServletFactory factory) {
        // Registering the class lets the factory's default creator build each endpoint from
        // SessionHandler itself.
        factory.register(SessionHandler.class);
    }
}
