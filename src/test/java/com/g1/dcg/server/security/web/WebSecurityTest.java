/*
 * Drives the running host fixture over HTTP. One shared host is started before all tests and
 * closed after them; a test that needs other settings sets a system property, starts its own
 * HostFixture in try-with-resources and clears the property in finally. Assertions read the
 * status, the headers and the who() text of each answer, which names the user and roles the
 * request ran as.
 */
package com.g1.dcg.server.security.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.g1.dcg.server.security.HostFixture;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web applications as the initializer secures them, the client chosen per
 * request, anonymous and open access, and the chained client, through the running host stand-in.
 */
public class WebSecurityTest {

	/**
	 * Used by the tests that need the default settings; the test that changes REST authentication
	 * builds its own host instead.
	 */
	private static HostFixture host;

	@BeforeClass
	public static void start() throws Exception {
		host = new HostFixture();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.close();
	}

	@Test
	public void securedResponsesCarryTheConfiguredHeaders() throws Exception {
		// The secured answer carries the configured security headers; Strict-Transport-Security is
		// expected to be absent, and Cache-Control forbids any caching.
		HostFixture.Answer page = host.get("/rest/page", "admin:admin");
		assertEquals(200, page.status);
		assertEquals("DENY", page.header("X-Frame-Options"));
		assertEquals("nosniff", page.header("X-Content-Type-Options"));
		assertEquals("0", page.header("X-XSS-Protection"));
		assertEquals("strict-origin-when-cross-origin", page.header("Referrer-Policy"));
		assertEquals("microphone 'none'; geolocation 'none' ; camera 'none'", page.header("Feature-Policy"));
		assertEquals(true, page.header("Content-Security-Policy").startsWith("default-src 'self' "));
		assertNull(page.header("Strict-Transport-Security"));
		assertEquals("no-cache, no-store, max-age=0, must-revalidate", page.header("Cache-Control"));

		// The %2F-encoded path still reaches the icon, and icons are served without the no-cache
		// Cache-Control header.
		HostFixture.Answer icon = host.get("/ui/images%2Flogo.ico", "admin:admin");
		assertEquals(200, icon.status);
		assertNull(icon.header("Cache-Control"));

		// An OPTIONS request sent without credentials still answers 200.
		HttpURLConnection options = (HttpURLConnection) host.url("/rest/page").openConnection();
		options.setRequestMethod("OPTIONS");
		assertEquals(200, options.getResponseCode());

		// credentials in the authentication cookie
		assertEquals("user: alice\nroles: [user]\n", host.get("/rest/page", null, "Cookie", "Authorization=Basic%20YWxpY2U6d29uZGVybGFuZA==").who());
	}

	@Test
	public void clientIsChosenByContextPatternsAndRegisteredConfigurations() throws Exception {
		// Without credentials, a /ui/public path runs as anonymous with the integrator role, while
		// a /ui/secure path is refused with 401.
		assertEquals("user: anonymous\nroles: [integrator]\n", host.get("/ui/public/page", null).who());
		assertEquals(401, host.get("/ui/secure/page", null).status);
		assertEquals("user: alice\nroles: [user]\n", host.get("/ui/secure/page", "alice:wonderland").who());
		// the stand-in registers /rest/public/** as a web service configuration
		assertEquals("user: anonymous\nroles: [integrator]\n", host.get("/rest/public/page", null).who());
		// naming the open client is refused, whichever letter case
		assertEquals(500, host.get("/rest/page?client_name=%20openSecurityClient", "alice:wonderland").status);
	}

	@Test
	public void openPathsAnswerAsTheSystemUser() throws Exception {
		// The property is set before the separate host is built and cleared in finally, so the
		// shared host and later tests keep REST authentication required.
		System.setProperty("security.authenticationRESTRequired", "false");
		try (HostFixture open = new HostFixture()) {
			// With REST authentication off, an anonymous /rest request runs as system with the
			// admin role, while /ui/secure still demands credentials.
			assertEquals("user: system\nroles: [admin]\n", open.get("/rest/page", null).who());
			assertEquals(401, open.get("/ui/secure/page", null).status);
		} finally {
			System.clearProperty("security.authenticationRESTRequired");
		}
	}

	@Test
	public void chainedClientPicksTheClientOfTheMatchingEntry() throws Exception {
		// A /rest/chained path accepts Basic credentials. Without any credentials, the 401
		// challenge lists Basic and Bearer in one header, and the Exclude-WWW-Authenticate request
		// header suppresses that header.
		assertEquals("user: alice\nroles: [user]\n", host.get("/rest/chained/page", "alice:wonderland").who());
		assertEquals(401, host.get("/rest/chained/page", "alice:wrong").status);

		HostFixture.Answer none = host.get("/rest/chained/page", null);
		assertEquals(401, none.status);
		assertEquals("Basic realm=\"spectrum\",Bearer realm=\"spectrum\"", none.header("WWW-Authenticate"));
		assertNull(host.get("/rest/chained/page", null, "Exclude-WWW-Authenticate", "yes").header("WWW-Authenticate"));
	}
}
