package zalvoza.logic;

import java.io.Serializable;

/**
 * A change of a project; event is the event code.
 */
public class ProjectEvent implements Serializable {

	public final String projectId;

	public final int event;

	public ProjectEvent(String projectId, int event) {
		this.projectId = projectId;
		this.event = event;
	}
}
