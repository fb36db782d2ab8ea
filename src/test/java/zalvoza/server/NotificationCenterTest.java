/*
 * Runs one server for the whole class on a free port, with fresh temporary data and projects
 * folders, and drives it through real JDK WebSocket clients. Command ends go in through
 * MessageService, and project events go in through the server's broker. Each test then checks what
 * the clients receive, or how many broker consumers took a message.
 */
package zalvoza.server;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zalvoza.logic.CommandNotification;
import zalvoza.logic.ProjectEvent;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.server.services.restservice.websocket.utils.PersistentMap;
import zalvoza.util.messages.Message;

public class NotificationCenterTest {

	private static Path data;

	private static Path projects;

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		data = Files.createTempDirectory("data");
		projects = Files.createTempDirectory("projects");
		// Binding port 0 asks the system for a free port, which is released again before the
		// server binds to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("zalvoza.port", "" + socket.getLocalPort());
		}
		// These are set before Server.start so that the server and the paths it builds use the
		// temporary folders.
		System.setProperty("zalvoza.data", data.toString());
		System.setProperty("zalvoza.projects", projects.toString());
		server = Server.start();
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	/**
	 * Opens one socket per client with the login as a query parameter and queues each received
	 * text frame as JSON.
	 */
	static class Client implements WebSocket.Listener {

		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

		final WebSocket socket;

		final JSONArray history;

		Client(String login) throws Exception {
			socket = HttpClient.newHttpClient().newWebSocketBuilder()
			        .buildAsync(URI.create("ws://localhost:" + System.getProperty("zalvoza.port") + "/notifications?login=" + login), this).join();
			// The constructor blocks until the handshake completes, then requires the first
			// message to be nhist and keeps its content array as the login's history.
			history = next("nhist").getJSONArray("content");
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence text, boolean last) {
			received.add(new JSONObject(text.toString()));
			// The JDK WebSocket delivers one more frame per request, so without this call only the
			// first message would arrive.
			webSocket.request(1);
			return null;
		}

		JSONObject next(String type) throws InterruptedException {
			// poll returns null after five seconds, so a missing message fails with a
			// NullPointerException rather than hanging the test.
			JSONObject message = received.poll(5, TimeUnit.SECONDS);
			assertEquals(type, message.getString("type"));
			return message;
		}

		void send(String text) {
			socket.sendText(text, true).join();
		}

		void selectProject(String projectId) {
			// The id is sent Base64-encoded; for example, P becomes UA==, which the project-event
			// test reads back.
			send("{\"type\":\"prchg\",\"content\":{\"id\":\"" + Base64.getEncoder().encodeToString(projectId.getBytes()) + "\"}}");
		}
	}

	/**
	 * With an owner, this writes the properties file where CommandPersistenceService reads it.
	 * With a null owner, no file exists for that command.
	 */
	private static void endCommand(String projectId, String commandId, String owner) throws Exception {
		if (owner != null) {
			Files.createDirectories(projects.resolve(projectId + "/cmds"));
			Files.writeString(projects.resolve(projectId + "/cmds/" + commandId + ".properties"), "userId=" + owner);
		}
		MessageService.getInstance().send(new Message(new CommandNotification(projectId, commandId)));
	}

	/**
	 * Returns the number of that login's broker consumers whose filter accepted the event.
	 */
	private static int projectEvent(String login, String projectId, int code) {
		return Server.getInstance().getMessageBroker().send(login, new Message(new ProjectEvent(projectId, code)));
	}

	/**
	 * A new login starts with an empty history. After one command ends and the server is restarted
	 * with the engine cleared, a fresh client's history still begins with that command.
	 */
	@Test
	public void historyIsSentOnConnectAndSurvivesRestart() throws Exception {
		Client erin = new Client("erin");
		assertEquals(0, erin.history.length());
		endCommand("E", "C", "erin");
		erin.next("cmdtmt");
		server.shutdownNow();
		WebSocketEngine.getEngine().unregisterAll();
		server = Server.start();
		// Each history entry is a JSON string, so it is parsed again to read its commandId.
		assertEquals("C", new JSONObject(new Client("erin").history.getString(0)).getString("commandId"));
	}

	@Test
	public void commandEndReachesEveryOwnerSocketAndNewest20AreKept() throws Exception {
		List<Client> alice = List.of(new Client("alice"), new Client("alice"));
		Client bob = new Client("bob");
		// This command has no owner file; since the queue is FIFO, C0 arriving first below shows
		// it reached none of alice's sockets.
		endCommand("P", "unknown", null);
		for (int i = 0; i < 21; i++) {
			endCommand("P", "C" + i, "alice");
		}
		for (Client client : alice) {
			// Both of alice's sockets must receive the first command end, carrying the project and
			// the owner's login.
			JSONObject content = client.next("cmdtmt").getJSONObject("content");
			assertEquals("C0", content.getString("commandId"));
			assertEquals("P", content.getString("project"));
			assertEquals("alice", content.getString("user"));
		}
		// Half a second without a message is taken to mean bob received nothing.
		assertNull(bob.received.poll(500, TimeUnit.MILLISECONDS));
		JSONArray history = new Client("alice").history;
		assertEquals(20, history.length());
		// 21 ends with room for 20: C0 is dropped, so the oldest entry kept is C1.
		assertEquals("C1", new JSONObject(history.getString(0)).getString("commandId"));
	}

	@Test
	public void projectEventReachesSocketsOnThatProject() throws Exception {
		Client onP = new Client("carol");
		Client onQ = new Client("carol");
		// A frame that is not JSON must leave the socket open, because onP is still expected to
		// receive a message afterwards.
		onP.send("not json");
		onP.selectProject("Q");
		onP.selectProject("P");
		// null content on a prchg, followed by a real choice, must also leave onQ working on
		// project Q.
		onQ.send("{\"type\":\"prchg\",\"content\":null}");
		onQ.selectProject("Q");
		// sendText does not wait for the server to handle the prchg frames, so the sleep lets them
		// take effect before the events are sent.
		Thread.sleep(500);
		// Across these five event codes for P, onP is expected to get exactly one prchg, and onQ,
		// which is on Q, none.
		for (int code : new int[] { 1, 2, 7, 9, 3 }) {
			projectEvent("carol", "P", code);
		}
		JSONObject change = onP.next("prchg");
		assertEquals("carol", change.getJSONObject("user").getString("login"));
		// The change carries the project as the client sent it, so its id is still the Base64
		// form.
		assertEquals("UA==", change.getJSONObject("content").getString("id"));
		assertNull(onP.received.poll(500, TimeUnit.MILLISECONDS));
		assertTrue(onQ.received.isEmpty());
	}

	@Test
	public void lastCloseRemovesBrokerConsumer() throws Exception {
		Client first = new Client("dave");
		Client second = new Client("dave");
		first.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		// The sleeps let the server process each close before the consumers are counted.
		Thread.sleep(500);
		assertEquals(1, projectEvent("dave", "P", 3));
		second.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		Thread.sleep(500);
		// Once the login's last socket is closed, no consumer is left, and a new connection
		// registers one again.
		assertEquals(0, projectEvent("dave", "P", 3));
		new Client("dave");
		assertEquals(1, projectEvent("dave", "P", 3));
	}

	/**
	 * Checks that put, compute, putIfAbsent and remove are each saved, by opening the same path
	 * again and comparing the contents.
	 */
	@Test
	public void persistentMapSavesEveryChange() {
		String path = data.resolve("map.dat").toString();
		PersistentMap<String, Integer> map = new PersistentMap<>(path);
		map.put("a", 1);
		map.compute("b", (key, value) -> 2);
		map.putIfAbsent("c", 3);
		map.remove("a");
		assertEquals(Map.of("b", 2, "c", 3), new PersistentMap<String, Integer>(path).get());
	}
}
