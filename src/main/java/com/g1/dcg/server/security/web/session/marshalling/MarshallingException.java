package com.g1.dcg.server.security.web.session.marshalling;

/**
 * A value could not be turned into data, or data back into a value.
 */
public class MarshallingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MarshallingException(String message, Throwable cause) {
		super(message, cause);
	}
}
