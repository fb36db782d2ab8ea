package zalvoza.util.messages.filters;

import zalvoza.util.messages.Message;

/**
 * Lets through the messages whose body is an instance of the given class.
 */
public class BodyTypeFilter implements MessageFilter {

	private final Class<?> bodyType;

	public BodyTypeFilter(Class<?> bodyType) {
		this.bodyType = bodyType;
	}

	@Override
	public boolean accept(Message message) {
		return bodyType.isInstance(message.getBody());
	}
}
