/*
 * Wraps a serializable body so that filters such as BodyTypeFilter can select messages by the
 * body's type.
 */
package zalvoza.util.messages;

import java.io.Serializable;

public class Message implements Serializable {

	private final Serializable body;

	public Message(Serializable body) {
		this.body = body;
	}

	public Serializable getBody() {
		return body;
	}
}
