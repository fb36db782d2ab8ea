package zalvoza.server.services.projectservice;

import java.io.File;

/**
 * The project with id P is the folder P in the projects folder (setting zalvoza.projects).
 */
public class ProjectService {

	private static final ProjectService INSTANCE = new ProjectService();

	public static ProjectService getInstance() {
		return INSTANCE;
	}

	public static File getProjectFolder(String projectId) {
		return new File(System.getProperty("zalvoza.projects", "projects"), projectId);
	}

	public String getProjectName(String projectId) {
		return getProjectFolder(projectId).getName();
	}
}
