/*
 * JSON envelope sent over the notifications socket: the string constructor parses a client's text,
 * and toString renders the outgoing form.
 */
package zalvoza.server.services.restservice.websocket;

import org.json.JSONObject;

/**
 * A message between the server and a client: {"type": ..., "user": ..., "content": ...}.
 */
public class Message {

	private String type;

	private User user;

	private Object content;

	public Message() {
	}

	/**
	 * Any user field in the text is ignored, and a missing type becomes the empty string. Text
	 * that is not JSON makes JSONObject throw JSONException.
	 */
	public Message(String json) {
		JSONObject message = new JSONObject(json);
		this.type = message.optString("type");
		// isNull is true both for an absent key and for JSON null, so either one leaves content
		// null.
		this.content = message.isNull("content") ? null : message.get("content");
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public boolean isProjectChange() {
		return "prchg".equals(type);
	}

	@Override
	public String toString() {
		// JSONObject(user) is built from the bean getter, giving {"login": ...}. put with a null
		// value leaves that key out.
		return new JSONObject().put("type", type).put("user", user == null ? null : new JSONObject(user)).put("content", content).toString();
	}
}
