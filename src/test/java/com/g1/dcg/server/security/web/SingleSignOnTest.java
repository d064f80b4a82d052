package com.g1.dcg.server.security.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.g1.dcg.server.security.HostFixture;

import org.junit.Test;

/**
 * Single sign-on with the authenticator SSO_STS, up to the redirect to the (stand-in)
 * identity provider, and the /callback chain that takes its answer.
 */
public class SingleSignOnTest {

	@Test
	public void uiPagesRedirectToTheIdentityProviderAndWebServicesKeepBasicAuth() throws Exception {
		System.setProperty("security.authenticator", "SSO_STS");
		System.setProperty("security.sso.enabled", "true");
		try (HostFixture host = new HostFixture()) {
			HostFixture.Answer page = host.get("/ui/public/page", null, "Accept", "text/html");
			assertEquals(302, page.status);
			assertTrue(page.header("Location"), page.header("Location").matches("http://localhost:8080/idp/sso\\?SAMLRequest=.+&RelayState=%2Fui%2Fpublic%2Fpage&.*"));
			String cookie = page.header("Set-Cookie");
			assertTrue(cookie, cookie.contains("Max-Age=28800") && !cookie.contains("HttpOnly"));

			assertEquals("user: alice\nroles: [user]\n", host.get("/rest/page", "alice:wonderland").who());
			assertEquals(200, host.get("/ui/secure/page", "alice:wonderland").status);
			// the callback filter reads the answer: an empty one is an error
			assertEquals(500, host.get("/ui/callback?client_name=SsoClient", null).status);
		} finally {
			System.clearProperty("security.authenticator");
			System.clearProperty("security.sso.enabled");
		}
	}
}
