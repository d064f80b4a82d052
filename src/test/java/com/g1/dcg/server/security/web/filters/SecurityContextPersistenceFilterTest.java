/*
 * Checks which logins SecurityContextPersistenceFilter keeps in the HTTP session. Each request
 * names its client through the client_name attribute, which the WebContextClientFinder resolves
 * against the filter's Clients, and a mock chain sets the authentication as a login would. After
 * each filter run the thread's security context is found empty, and only a login made through the
 * indirect client is restored for the next request of the same session.
 */
package com.g1.dcg.server.security.web.filters;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.g1.dcg.server.security.web.clients.WebContextClientFinder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.Test;
import org.pac4j.core.client.Clients;
import org.pac4j.core.client.IndirectClient;
import org.pac4j.core.client.direct.AnonymousClient;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.CommonProfile;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityContextPersistenceFilterTest {

	/**
	 * One shared token, so assertSame can prove the next request gets the very object that was
	 * stored.
	 */
	private final Authentication login = new TestingAuthenticationToken("alice", "x", "user");

	private SecurityContextPersistenceFilter filter() {
		// An indirect client with an empty clientInit, named Sso so that requests can select it by
		// that name; AnonymousClient serves as the direct client.
		IndirectClient<Credentials, CommonProfile> sso = new IndirectClient<Credentials, CommonProfile>() {
			@Override
			protected void clientInit(WebContext context) {
			}
		};
		sso.setName("Sso");
		SecurityContextPersistenceFilter filter = new SecurityContextPersistenceFilter();
		filter.setClients(new Clients(sso, new AnonymousClient()));
		filter.setClientFinder(new WebContextClientFinder());
		return filter;
	}

	/**
	 * The client is chosen by a request attribute, not a request parameter.
	 */
	private MockHttpServletRequest request(String clientName) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("client_name", clientName);
		return request;
	}

	/**
	 * Sets the login inside the chain, as an authentication step would, so the filter finds it
	 * when the chain returns.
	 */
	private final MockFilterChain loggingIn = new MockFilterChain() {
		@Override
		public void doFilter(ServletRequest request, ServletResponse response) {
			SecurityContextHolder.getContext().setAuthentication(login);
		}
	};

	@Test
	public void sessionKeepsTheLoginOfIndirectClientsOnly() throws Exception {
		MockHttpServletRequest first = request("Sso");
		filter().doFilter(first, new MockHttpServletResponse(), loggingIn);
		// Once the filter returns, the thread's context is empty again, yet the login is kept in
		// first's session for the next request.
		assertNull(SecurityContextHolder.getContext().getAuthentication());

		MockHttpServletRequest next = request("Sso");
		// next reuses first's session, and its chain checks the restored login while the filter is
		// still running.
		next.setSession(first.getSession());
		filter().doFilter(next, new MockHttpServletResponse(), new MockFilterChain() {
			@Override
			public void doFilter(ServletRequest request, ServletResponse response) {
				assertSame(login, SecurityContextHolder.getContext().getAuthentication());
			}
		});

		MockHttpServletRequest direct = request("AnonymousClient");
		filter().doFilter(direct, new MockHttpServletResponse(), loggingIn);
		// For the direct AnonymousClient, no session is even created, so there is nothing to
		// restore later.
		assertNull(direct.getSession(false));
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}
}
