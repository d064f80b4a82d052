package com.g1.dcg.server.security.web.token;

/**
 * Ends the validity of the token that belongs to an HTTP session.
 */
public interface TokenService {

	void expireToken(String sessionId);
}
