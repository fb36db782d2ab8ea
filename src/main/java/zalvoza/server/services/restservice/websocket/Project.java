package zalvoza.server.services.restservice.websocket;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * A project as the client sends it; its id is Base64-encoded.
 */
public class Project implements JSONString {

	private final JSONObject json;

	public Project(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id");
	}

	@Override
	public String toJSONString() {
		return json.toString();
	}
}
