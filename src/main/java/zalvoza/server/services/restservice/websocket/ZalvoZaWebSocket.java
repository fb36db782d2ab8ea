/*
 * A Grizzly SimpleWebSocket that also carries a random id, the User taken from the handshake
 * query, and the Project the client last chose.
 */
package zalvoza.server.services.restservice.websocket;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocketListener;

/**
 * A client's socket. The user is the login query parameter: a plain stand-in for the sign-in service.
 */
public class ZalvoZaWebSocket extends SimpleWebSocket {

	/**
	 * Unique per socket; the application finds and removes a closed socket by this id.
	 */
	private final String id = UUID.randomUUID().toString();

	private final User user;

	/**
	 * volatile, so a project set on one thread is seen by reads on another.
	 */
	private volatile Project project;

	public ZalvoZaWebSocket(ProtocolHandler handler, HttpRequestPacket requestPacket, WebSocketListener... listeners) {
		super(handler, listeners);
		String login = null;
		// String.valueOf turns a null query into the text "null", which matches no parameter, so
		// the login stays null. If login appears twice, the last one wins; for example,
		// login=a%20b gives "a b".
		for (String parameter : String.valueOf(requestPacket.getQueryString()).split("&")) {
			if (parameter.startsWith("login=")) {
				login = URLDecoder.decode(parameter.substring(6), StandardCharsets.UTF_8);
			}
		}
		this.user = new User(login);
	}

	public String getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}
}
