/*
 * Loads an object from its file at construction, or creates a new one with the type's no-argument
 * constructor when the file is absent. save writes the whole object back to the file.
 */
package zalvoza.server.services.restservice.websocket.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An object kept in a file with Java serialization.
 */
public class PersistentObject<T> implements Serializable {

	private final String path;

	private final T object;

	public PersistentObject(String path, Class<T> type) {
		this.path = path;
		try {
			if (Files.exists(Path.of(path))) {
				try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(Path.of(path)))) {
					this.object = type.cast(in.readObject());
				}
			} else {
				this.object = type.getDeclaredConstructor().newInstance();
			}
		} catch (Exception e) {
			// Read errors, a class that fails type.cast, or a missing or unreachable no-argument
			// constructor all surface as this exception, naming the path.
			throw new IllegalStateException("Cannot load " + path, e);
		}
	}

	public T get() {
		return object;
	}

	/**
	 * synchronized so that two saves never interleave writes to the file; it does not guard
	 * changes made through get. toAbsolutePath keeps getParent non-null for a bare file name, so
	 * createDirectories always has a folder to make.
	 */
	public synchronized void save() {
		try {
			Files.createDirectories(Path.of(path).toAbsolutePath().getParent());
			try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Path.of(path)))) {
				out.writeObject(object);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
