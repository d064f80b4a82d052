package com.g1.dcg.server.security.web.session.marshalling;

/**
 * Turns session values into data the host's cache can hold, and back.
 */
public interface MarshallingStrategy {

	byte[] marshall(Object value) throws MarshallingException;

	/**
	 * Marshalls a value whose classes the given class loader knows.
	 */
	byte[] marshall(ClassLoader classLoader, Object value) throws MarshallingException;

	Object unmarshall(byte[] data) throws MarshallingException;
}
