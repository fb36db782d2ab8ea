/*
 * Decides whether a message is handed on to its listener.
 */
package zalvoza.util.messages.filters;

import zalvoza.util.messages.Message;

public interface MessageFilter {

	boolean accept(Message message);
}
