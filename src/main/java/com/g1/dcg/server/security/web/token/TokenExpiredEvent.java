package com.g1.dcg.server.security.web.token;

import org.springframework.context.ApplicationEvent;

/**
 * Tells the server that the token of an HTTP session is no longer valid.
 */
public class TokenExpiredEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	private final String sessionId;

	public TokenExpiredEvent(Object source, String sessionId) {
		super(source);
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
