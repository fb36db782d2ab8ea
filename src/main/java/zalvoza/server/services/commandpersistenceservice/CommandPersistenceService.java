/*
 * Loads the properties file of one command and returns its userId as a CommandInfo. The folder
 * comes from ProjectService.getProjectFolder, so it follows the zalvoza.projects setting.
 */
package zalvoza.server.services.commandpersistenceservice;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import zalvoza.logic.CommandInfo;
import zalvoza.server.services.projectservice.ProjectService;

/**
 * The command C of project P is the file cmds/C.properties in the project's folder.
 */
public class CommandPersistenceService {

	private static final CommandPersistenceService INSTANCE = new CommandPersistenceService();

	public static CommandPersistenceService getInstance() {
		return INSTANCE;
	}

	public CommandInfo getCommandInfo(String projectId, String commandId) throws IOException {
		Properties properties = new Properties();
		// If the file is absent, FileReader throws FileNotFoundException, an IOException, to the
		// caller. The test's command "unknown" is ended without any file being written.
		try (Reader reader = new FileReader(new File(ProjectService.getProjectFolder(projectId), "cmds/" + commandId + ".properties"))) {
			properties.load(reader);
		}
		// A file without a userId key yields a CommandInfo whose user id is null.
		return new CommandInfo(properties.getProperty("userId"));
	}
}
