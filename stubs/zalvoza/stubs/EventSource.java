/*
 * Stand-in for the servers that run commands on other machines and for the project file services,
 * which are not rebuilt: it starts the server, then turns each line read from standard input into
 * the event they would send:
 *   end <projectId> <commandId>        a CommandNotification handed to the MessageService
 *   event <login> <projectId> <code>   a ProjectEvent handed to the server's broker for that login
 */
package zalvoza.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import zalvoza.logic.CommandNotification;
import zalvoza.logic.ProjectEvent;
import zalvoza.server.Server;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.util.messages.Message;

public class EventSource {

	public static void main(String[] args) throws Exception {
		Server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 3 && words[0].equals("end")) {
				MessageService.getInstance().send(new Message(new CommandNotification(words[1], words[2])));
			} else if (words.length == 4 && words[0].equals("event")) {
				int consumers = Server.getInstance().getMessageBroker()
				        .send(words[1], new Message(new ProjectEvent(words[2], Integer.parseInt(words[3]))));
				System.out.println("event handed to " + consumers + " consumer(s)");
			} else {
				System.out.println("usage: end <projectId> <commandId> | event <login> <projectId> <code>");
			}
		}
		Thread.currentThread().join();
	}
}
