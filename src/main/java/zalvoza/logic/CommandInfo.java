/*
 * Holds the user id read from one command's properties file, as CommandPersistenceService returns
 * it.
 */
package zalvoza.logic;

public class CommandInfo {

	private final String userId;

	public CommandInfo(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
