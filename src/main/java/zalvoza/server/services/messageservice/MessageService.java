/*
 * Forwards each sent message to at most one server-side listener, and only when that listener's
 * filter accepts it; until a listener is set, messages are dropped.
 */
package zalvoza.server.services.messageservice;

import zalvoza.util.messages.IMessageListener;
import zalvoza.util.messages.Message;
import zalvoza.util.messages.filters.MessageFilter;

public class MessageService {

	private static final MessageService INSTANCE = new MessageService();

	private IMessageListener serverListener;

	private MessageFilter serverFilter;

	public static MessageService getInstance() {
		return INSTANCE;
	}

	/**
	 * The listener and filter are replaced together under the lock, so send sees either the old
	 * pair or the new one.
	 */
	public synchronized void setServerMessageListener(IMessageListener listener, MessageFilter filter) {
		this.serverListener = listener;
		this.serverFilter = filter;
	}

	/**
	 * The listener runs while the lock is held, so a slow listener delays other senders and any
	 * replacement of the listener.
	 */
	public synchronized void send(Message message) {
		if (serverListener != null && serverFilter.accept(message)) {
			serverListener.onMessagesReceived(message);
		}
	}
}
