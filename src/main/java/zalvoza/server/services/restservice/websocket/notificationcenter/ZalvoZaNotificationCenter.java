/*
 * Pushes two kinds of server events to a user's open websockets and keeps a short, persisted
 * history of command completions for each login. The constructor registers one server-wide
 * listener for CommandNotification messages. Each message becomes JSON with the project name and
 * owning user added, is appended to that user's queue in notifications, and is broadcast to that
 * user's sockets. On connect a socket receives the saved history. createSocket registers one
 * broker consumer per login for ProjectEvent messages and forwards a project change to sockets
 * whose selected project matches. onMessage records that selection, and onClose drops the consumer
 * once the login has no sockets left.
 */
package zalvoza.server.services.restservice.websocket.notificationcenter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.EvictingQueue;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.CommandNotification;
import zalvoza.logic.ProjectEvent;
import zalvoza.server.Server;
import zalvoza.server.services.commandpersistenceservice.CommandPersistenceService;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.server.services.projectservice.ProjectService;
import zalvoza.server.services.restservice.websocket.ZalvoZaWebSocket;
import zalvoza.server.services.restservice.websocket.ZalvoZaWebSocketApplication;
import zalvoza.server.services.restservice.websocket.Project;
import zalvoza.server.services.restservice.websocket.User;
import zalvoza.server.services.restservice.websocket.utils.PersistentMap;
import zalvoza.server.services.restservice.websocket.utils.WebSocketUtils;
import zalvoza.util.messages.IMessageListener;
import zalvoza.util.messages.Message;
import zalvoza.util.messages.MessageBroker;
import zalvoza.util.messages.filters.BodyTypeFilter;

import ibase.common.v2.ServiceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZalvoZaNotificationCenter extends ZalvoZaWebSocketApplication {

	private static final String NOTIFICATIONS_FILE = "wsnotifications.dat";

	/**
	 * Queues are created with this capacity, so a login keeps at most this many entries, with the
	 * oldest evicted first.
	 */
	private static final int NOTIFICATION_HISTORY_MAX_SIZE = 20;

	/**
	 * Maps each login to the JSON strings of its command termination notifications; every
	 * modifying call on this map saves the whole map to the file.
	 */
	private PersistentMap<String, EvictingQueue<String>> notifications = new PersistentMap<String, EvictingQueue<String>>(
	        WebSocketUtils.generatePath(NOTIFICATIONS_FILE));

	/**
	 * Maps each login to the broker consumer id registered for it in createSocket; a present entry
	 * means the login's ProjectEvent listener is already active.
	 */
	protected ConcurrentHashMap<String, Serializable> consumerIds = new ConcurrentHashMap<>();

	public ZalvoZaNotificationCenter() {
		super();
		// Registers the CommandNotification listener once, at construction, before any socket
		// connects.
		this.setOnJobTerminateListener();
	}

	@Override
	public void onConnect(WebSocket socket) {
		super.onConnect(socket);
		if (socket instanceof ZalvoZaWebSocket) {
			ZalvoZaWebSocket ws = (ZalvoZaWebSocket) socket;
			// Makes sure a queue exists before the history is read, because
			// createNotificationHistoryMessage calls forEach on the result of get and would fail
			// on a missing login; this saves the map even when the login already has a queue.
			this.notifications.putIfAbsent(ws.getUser().getLogin(), EvictingQueue.create(NOTIFICATION_HISTORY_MAX_SIZE));
			ws.send(this.createNotificationHistoryMessage(ws.getUser().getLogin()).toString());
		}
	}

	private void setOnJobTerminateListener() {

		ObjectMapper mapper = new ObjectMapper();
		// Fields that are null are left out of the JSON instead of being written as null.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// The intersection cast makes the lambda serializable as well as a listener; messages
		// arrive in batches and each is handled on its own.
		MessageService.getInstance().setServerMessageListener((IMessageListener & Serializable) (messages) -> {
			for (Message message : messages) {
				try {
					Server.logInfoMessage("CommandNotification received in ZalvoZaNotificationCenter\n\t"
					        + message.getBody().getClass().getSimpleName() + ": " + message.getBody());
					if (message.getBody() instanceof CommandNotification) {
						CommandNotification commandNotification = (CommandNotification) message.getBody();
						JSONObject content = new JSONObject(mapper.writeValueAsString(commandNotification));

						String project = ProjectService.getInstance().getProjectName(commandNotification.getProjectId());
						content.put("project", project);

						CommandInfo commandInfo = CommandPersistenceService.getInstance()
						        .getCommandInfo(commandNotification.getProjectId(), commandNotification.getCommandId().toString());
						// The command's user id, as a string, is compared with the connection keys
						// below, so a notification is only stored and sent when it equals a
						// connected login; a null CommandInfo throws here and the message is
						// logged and skipped.
						String user = commandInfo.getUserId().toString();
						content.put("user", user);

						zalvoza.server.services.restservice.websocket.Message commandTerminate = createCommandTerminateMessage(content);
						// Only the owner's entry matches; if the owner has no open connections,
						// the notification is neither stored nor sent.
						this.connections.forEach((targetUser, targetUserWebSockets) -> {
							if (targetUser.equals(user)) {
								// The owner's queue is changed in place and then persisted,
								// because compute on the persistent map saves the whole map
								// afterwards. Once the queue holds 20 entries, each add drops the
								// oldest one.
								// The queue is not thread-safe: it is changed, read and saved only
								// under the map's lock, which save() also holds.
								this.notifications.compute(targetUser, (savedUser, savedUserNotifications) -> {
									synchronized (this.notifications) {
										savedUserNotifications.add(content.toString());
									}
									return savedUserNotifications;
								});
								Server.logInfoMessage("Sending notification for user " + user + " " + targetUserWebSockets.size() + " connections");
								// Every socket of the owner receives the same message, whichever
								// project it has selected.
								broadcaster.broadcast(targetUserWebSockets, commandTerminate.toString());
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Caught inside the loop, so one failing message does not stop the rest of the
					// batch.
					Server.logSevereMessage("Error processing Message " + message + "\n\tMessage body: " + message.getBody(), e);
				}
			}
		}, new BodyTypeFilter(CommandNotification.class));
	}

	/**
	 * Wraps the enriched notification JSON in a message of type cmdtmt.
	 */
	private static zalvoza.server.services.restservice.websocket.Message createCommandTerminateMessage(JSONObject content)
	        throws JsonProcessingException {
		zalvoza.server.services.restservice.websocket.Message commandTerminate = new zalvoza.server.services.restservice.websocket.Message();
		commandTerminate.setType("cmdtmt");
		commandTerminate.setContent(content);
		return commandTerminate;
	}

	/**
	 * Builds an nhist message whose content is the login's queued notifications, oldest first; the
	 * login must already have a queue.
	 */
	private zalvoza.server.services.restservice.websocket.Message createNotificationHistoryMessage(String user) {
		JSONArray jsonArray = new JSONArray();
		// The queue is copied under the same lock the listener's add uses, so the iteration never
		// sees a concurrent change.
		synchronized (this.notifications) {
			this.notifications.get(user).forEach(jsonArray::put);
		}
		zalvoza.server.services.restservice.websocket.Message history = new zalvoza.server.services.restservice.websocket.Message();
		history.setType("nhist");
		history.setContent(jsonArray);
		return history;
	}

	@Override
	public void onMessage(WebSocket websocket, String json) {
		try {
			ZalvoZaWebSocket ws = (ZalvoZaWebSocket) websocket;
			zalvoza.server.services.restservice.websocket.Message incomingMessage = new zalvoza.server.services.restservice.websocket.Message(json);
			incomingMessage.setUser(ws.getUser());

			// Only project change messages are acted on; any other incoming message is parsed and
			// then ignored.
			if (incomingMessage.isProjectChange()) {
				Object content = incomingMessage.getContent();
				// Null content clears the socket's selected project, so it stops receiving project
				// change messages.
				Project project = content != null ? new Project((JSONObject) content) : null;
				ws.setProject(project);
				this.connections.compute(ws.getUser().getLogin(), (user, userWebSockets) -> {
					// Removes any entry with the same socket id before adding, so the login's list
					// holds this socket once, with its new project.
					userWebSockets.removeIf(userWebSocket -> userWebSocket.getId().equals(ws.getId()));
					userWebSockets.add(ws);
					return userWebSockets;
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			Server.logSevereMessage("Error processing message " + json + " sent by " + ((ZalvoZaWebSocket) websocket).getUser(), e);
		}
	}

	@Override
	public synchronized WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket requestPacket, WebSocketListener... listeners) {

		ZalvoZaWebSocket ws = (ZalvoZaWebSocket) super.createSocket(handler, requestPacket, listeners);

		// Only one broker consumer is registered per login, and all of that user's sockets share
		// it. The listener captures this first socket only for its user. Sockets are looked up
		// again through connections on each event. This method and onClose are synchronized, so a
		// login's check and registration here never interleave with its check and removal there.
		if (this.consumerIds.get(ws.getUser().getLogin()) == null) {
			MessageBroker broker = Server.getInstance().getMessageBroker();
			Serializable consumerId = broker.createConsumerId();
			broker.setMessageListener(ws.getUser().getLogin(), consumerId, (IMessageListener & Serializable) (messages) -> {
				// The user comes from the first socket, which is valid for every later socket of
				// the same login.
				User user = ws.getUser();
				for (Message message : messages) {
					try {
						Server.logInfoMessage("ProjectEvent received in ZalvoZaNotificationCenter\n\t" + message.getBody().getClass().getSimpleName()
						        + ": " + message.getBody());

						if (message.getBody() instanceof ProjectEvent) {
							ProjectEvent projectEvent = (ProjectEvent) message.getBody();
							// These event codes do not trigger a project change notification
							switch (projectEvent.event) {
								case 1:
								case 2:
								case 7:
								case 9:
									break;
								default: {
									// Collects this login's sockets whose selected project id,
									// decoded from Base64, equals the event's project id; sockets
									// with no project are skipped.
									List<ZalvoZaWebSocket> sendList = new ArrayList<>();
									this.connections.get(user.getLogin()).forEach(socket -> {
										if (socket.getProject() != null) {
											if (projectEvent.projectId.equals(ServiceUtil.decodeFromBase64(socket.getProject().getId()))) {
												sendList.add(socket);
											}
										}
									});
									if (sendList.size() > 0) {
										// All matching sockets selected the same project, so the
										// first one's project serves as content for all of them.
										zalvoza.server.services.restservice.websocket.Message projectChange = createProjectChangeMessage(user,
										        sendList.get(0).getProject());
										this.broadcaster.broadcast(sendList, projectChange.toString());
									}
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Server.logSevereMessage("Error processing Message " + message + "\n\tMessage body: " + message.getBody(), e);
					}
				}
			}, new BodyTypeFilter(ProjectEvent.class));
			// Recorded only after the listener is set, so the next socket for this login skips
			// registration.
			this.consumerIds.put(ws.getUser().getLogin(), consumerId);
		}
		return ws;
	}

	@Override
	public synchronized void onClose(WebSocket socket, DataFrame frame) {
		// The parent's close handling runs first, so the check below sees the connection list as
		// it left it.
		super.onClose(socket, frame);

		if (socket instanceof ZalvoZaWebSocket) {
			ZalvoZaWebSocket ws = (ZalvoZaWebSocket) socket;
			List<ZalvoZaWebSocket> conn = this.connections.get(ws.getUser().getLogin());
			if ((conn == null || conn.isEmpty()) && this.consumerIds.get(ws.getUser().getLogin()) != null) {
				// The consumer and its id are removed together, so a later createSocket for this
				// login registers a fresh listener.
				Server.getInstance().getMessageBroker().removeMessageListener(ws.getUser().getLogin(), this.consumerIds.get(ws.getUser().getLogin()));
				this.consumerIds.remove(ws.getUser().getLogin());
			}
		}
	}

	/**
	 * Builds a prchg message carrying the user and the project the notified sockets are viewing.
	 */
	private static zalvoza.server.services.restservice.websocket.Message createProjectChangeMessage(User user, Project project) {
		zalvoza.server.services.restservice.websocket.Message projectChange = new zalvoza.server.services.restservice.websocket.Message();
		projectChange.setType("prchg");
		projectChange.setUser(user);
		projectChange.setContent(project);
		return projectChange;
	}
}
