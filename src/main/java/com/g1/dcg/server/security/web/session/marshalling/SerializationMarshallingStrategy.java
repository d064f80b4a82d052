package com.g1.dcg.server.security.web.session.marshalling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Marshalls values with Java serialization, so they must be serializable. The data names the
 * classes only: they are found again through the class loader of the thread that unmarshalls (the
 * web application's while it serves a request), else through this module's.
 */
public class SerializationMarshallingStrategy implements MarshallingStrategy {

	@Override
	public byte[] marshall(Object value) throws MarshallingException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new MarshallingException("Unable to marshall " + value, e);
		}
		return bytes.toByteArray();
	}

	@Override
	public byte[] marshall(ClassLoader classLoader, Object value) throws MarshallingException {
		return marshall(value);
	}

	@Override
	public Object unmarshall(byte[] data) throws MarshallingException {
		try (ObjectInputStream in = new ContextClassLoaderObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new MarshallingException("Unable to unmarshall a session value", e);
		}
	}

	private static class ContextClassLoaderObjectInputStream extends ObjectInputStream {

		ContextClassLoaderObjectInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader != null) {
				try {
					return Class.forName(desc.getName(), false, loader);
				} catch (ClassNotFoundException e) {
					// not the web application's: this module's own loader may know it
				}
			}
			return super.resolveClass(desc);
		}
	}
}
