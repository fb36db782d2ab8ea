/*
 * A socket's user, identified only by login, which is null when none was given.
 */
package zalvoza.server.services.restservice.websocket;

public class User {

	private final String login;

	public User(String login) {
		this.login = login;
	}

	public String getLogin() {
		return login;
	}
}
