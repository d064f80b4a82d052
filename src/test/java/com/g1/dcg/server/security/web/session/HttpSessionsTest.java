/*
 * Follows one HTTP session across requests by replaying the SESSION cookie from the first answer.
 * The page body ends with the request count for the session, so 2 means the session was found
 * again and 1 means a new one was started. A request without the cookie starts over at 1, and
 * under /stateless even the replayed cookie does not bring the session back.
 */
package com.g1.dcg.server.security.web.session;

import static org.junit.Assert.assertTrue;

import com.g1.dcg.server.security.HostFixture;

import org.junit.Test;

/**
 * HTTP sessions of the web applications, kept in the host's entity cache, and not at all
 * in a context with session.persist=false.
 */
public class HttpSessionsTest {

	@Test
	public void sessionLivesOnAcrossRequestsWithItsCookie() throws Exception {
		try (HostFixture host = new HostFixture()) {
			HostFixture.Answer first = host.get("/rest/page", "alice:wonderland");
			String cookie = first.header("Set-Cookie");
			assertTrue(cookie, cookie.matches("SESSION=[-0-9a-f]+; Path=/; HttpOnly; SameSite=Lax"));
			// Keeps only the name=value part before the first semicolon for the Cookie request
			// header; the cookie's Path=/ lets it serve /ui as well as /rest.
			String session = cookie.substring(0, cookie.indexOf(';'));
			assertTrue(first.body.endsWith("requests in this session: 1\n"));
			assertTrue(host.get("/ui/secure/page", "alice:wonderland", "Cookie", session).body.endsWith("requests in this session: 2\n"));
			assertTrue(host.get("/rest/page", "alice:wonderland").body.endsWith("requests in this session: 1\n"));

			String stateless = host.get("/stateless/page", "alice:wonderland").header("Set-Cookie");
			stateless = stateless.substring(0, stateless.indexOf(';'));
			assertTrue(host.get("/stateless/page", "alice:wonderland", "Cookie", stateless).body.endsWith("requests in this session: 1\n"));
		}
	}
}
