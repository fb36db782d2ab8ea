package zalvoza.logic;

import java.io.Serializable;

/**
 * Sent when a command of a project has ended.
 */
public class CommandNotification implements Serializable {

	private final String projectId;

	private final String commandId;

	public CommandNotification(String projectId, String commandId) {
		this.projectId = projectId;
		this.commandId = commandId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getCommandId() {
		return commandId;
	}
}
