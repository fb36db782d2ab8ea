/*
 * Starts a Grizzly HTTP server with a single listener, named zalvoza, that carries the WebSocket
 * add-on. The listener binds to the host and port from system properties, defaulting to localhost
 * and 8080, and a ZalvoZaNotificationCenter is registered at /notifications. One process-wide
 * instance owns a MessageBroker; the test and the event source send messages to a login through
 * it. Static helpers log through a single java.util.logging logger.
 */
package zalvoza.server;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketEngine;

import zalvoza.server.services.restservice.websocket.notificationcenter.ZalvoZaNotificationCenter;
import zalvoza.util.messages.MessageBroker;

/**
 * The server: serves the notification center over WebSocket at ws://host:port/notifications.
 * Settings are system properties: zalvoza.host, zalvoza.port, zalvoza.data, zalvoza.projects.
 */
public class Server {

	private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

	private static final Server INSTANCE = new Server();

	private final MessageBroker messageBroker = new MessageBroker();

	public static Server getInstance() {
		return INSTANCE;
	}

	public MessageBroker getMessageBroker() {
		return messageBroker;
	}

	public static void logInfoMessage(String message) {
		LOGGER.info(message);
	}

	public static void logSevereMessage(String message, Throwable throwable) {
		LOGGER.log(Level.SEVERE, message, throwable);
	}

	/**
	 * Each call builds a new server. The notification center is registered with the process-wide
	 * WebSocketEngine rather than with this server, and the test calls unregisterAll before it
	 * starts the server again.
	 */
	public static HttpServer start() throws IOException {
		HttpServer server = new HttpServer();
		NetworkListener listener = new NetworkListener("zalvoza", System.getProperty("zalvoza.host", "localhost"),
		        Integer.getInteger("zalvoza.port", 8080));
		listener.registerAddOn(new WebSocketAddOn());
		server.addListener(listener);
		WebSocketEngine.getEngine().register("", "/notifications", new ZalvoZaNotificationCenter());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start();
		// start returns once the listener is up, and joining the current thread then blocks
		// forever so the process keeps serving.
		Thread.currentThread().join();
	}
}
