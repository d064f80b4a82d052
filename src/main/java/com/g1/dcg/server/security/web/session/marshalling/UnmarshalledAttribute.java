package com.g1.dcg.server.security.web.session.marshalling;

/**
 * A session value not yet marshalled, with the class loader of the code that set it.
 */
public class UnmarshalledAttribute {

	private final ClassLoader classLoader;
	private final Object value;

	public UnmarshalledAttribute(ClassLoader classLoader, Object value) {
		this.classLoader = classLoader;
		this.value = value;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public Object getValue() {
		return value;
	}
}
