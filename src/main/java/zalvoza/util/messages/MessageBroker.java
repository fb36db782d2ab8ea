package zalvoza.util.messages;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import zalvoza.util.messages.filters.MessageFilter;

/**
 * Hands messages addressed to a login to each of that login's consumers that its filter lets through.
 */
public class MessageBroker {

	private final Map<String, Map<Serializable, Map.Entry<IMessageListener, MessageFilter>>> consumers = new ConcurrentHashMap<>();

	public Serializable createConsumerId() {
		return UUID.randomUUID();
	}

	public void setMessageListener(String login, Serializable consumerId, IMessageListener listener, MessageFilter filter) {
		consumers.computeIfAbsent(login, l -> new ConcurrentHashMap<>()).put(consumerId, Map.entry(listener, filter));
	}

	public void removeMessageListener(String login, Serializable consumerId) {
		consumers.getOrDefault(login, Map.of()).remove(consumerId);
	}

	/**
	 * Returns the number of consumers that received the message.
	 */
	public int send(String login, Message message) {
		int received = 0;
		for (Map.Entry<IMessageListener, MessageFilter> consumer : consumers.getOrDefault(login, Map.of()).values()) {
			if (consumer.getValue().accept(message)) {
				consumer.getKey().onMessagesReceived(message);
				received++;
			}
		}
		return received;
	}
}
