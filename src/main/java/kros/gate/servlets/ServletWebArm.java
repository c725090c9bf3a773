/*
 * Jetty WebSocket servlet whose upgraded connections get their endpoint objects from a
 * CustomWebSocketCreator rather than from a registered class.
 */
package kros.gate.servlets;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class ServletWebArm extends WebSocketServlet {     
    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.setCreator(new CustomWebSocketCreator());
    }
}
