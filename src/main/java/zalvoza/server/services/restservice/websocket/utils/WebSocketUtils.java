package zalvoza.server.services.restservice.websocket.utils;

import java.nio.file.Path;

public class WebSocketUtils {

	/**
	 * The path of the file in the data folder (setting zalvoza.data).
	 */
	public static String generatePath(String fileName) {
		return Path.of(System.getProperty("zalvoza.data", "data"), fileName).toString();
	}
}
