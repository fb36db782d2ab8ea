/*
 * Callback that receives one or more broker messages in a single call.
 */
package zalvoza.util.messages;

public interface IMessageListener {

	void onMessagesReceived(Message... messages);
}
