/*
 * Tracks sockets per login. createSocket adds each socket to its login's list as soon as the
 * socket is built, and onClose takes it out again. A login's entry is removed once its list
 * empties, so the map holds only logins that have live sockets. Both fields are protected, so
 * subclasses can read them.
 */
package zalvoza.server.services.restservice.websocket;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.Broadcaster;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.DummyBroadcaster;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketListener;

/**
 * Keeps the sockets of each login from their creation, so that a socket still in its handshake
 * counts as one of the login's connections, until they close.
 */
public class ZalvoZaWebSocketApplication extends WebSocketApplication {

	/**
	 * The values are CopyOnWriteArrayList, so a list can be iterated while other sockets of the
	 * same login are added or removed.
	 */
	protected ConcurrentHashMap<String, List<ZalvoZaWebSocket>> connections = new ConcurrentHashMap<>();

	protected Broadcaster broadcaster = new DummyBroadcaster();

	@Override
	public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket requestPacket, WebSocketListener... listeners) {
		ZalvoZaWebSocket ws = new ZalvoZaWebSocket(handler, requestPacket, listeners);
		// computeIfAbsent is atomic per key, so two sockets opening at once for one login share
		// one list. A null login would be rejected by ConcurrentHashMap with a
		// NullPointerException.
		this.connections.computeIfAbsent(ws.getUser().getLogin(), login -> new CopyOnWriteArrayList<>()).add(ws);
		return ws;
	}

	@Override
	public void onClose(WebSocket socket, DataFrame frame) {
		super.onClose(socket, frame);
		ZalvoZaWebSocket ws = (ZalvoZaWebSocket) socket;
		// Returning null from computeIfPresent removes the key, so the next socket for that login
		// starts a fresh list. Matching by id removes only this socket.
		this.connections.computeIfPresent(ws.getUser().getLogin(), (login, userWebSockets) -> {
			userWebSockets.removeIf(userWebSocket -> userWebSocket.getId().equals(ws.getId()));
			return userWebSockets.isEmpty() ? null : userWebSockets;
		});
	}
}
