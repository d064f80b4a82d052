package com.g1.dcg.server.security.web.token;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * Expires a session's token by telling the server through a TokenExpiredEvent, which reaches the
 * listeners of this module's context and of its parents (the host's).
 */
public class EventTokenService implements TokenService, ApplicationEventPublisherAware {

	private ApplicationEventPublisher publisher;

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void expireToken(String sessionId) {
		publisher.publishEvent(new TokenExpiredEvent(this, sessionId));
	}
}
