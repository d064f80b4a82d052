/*
 * Checks how WebAuthenticationManagerImpl picks a client name for a request: each servlet context
 * is registered with its init parameters, and getClientName matches the request's servlet path
 * against that context's secured and unsecured patterns. setUp gives the four client names the
 * assertions expect, so each result is one of Default, Webservice, Anonymous or Open. Settings
 * changed after register, such as REST authentication or SSO, take effect on the next
 * getClientName call, and web service configurations can be added and removed while the manager is
 * in use.
 */
package com.g1.dcg.server.security.web;

import static org.junit.Assert.assertEquals;

import com.pb.spectrum.api.security.WebserviceAuthenticationConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

public class WebAuthenticationManagerImplTest {

	private WebAuthenticationManagerImpl manager;

	@Before
	public void setUp() {
		// A fresh manager for each test, so registrations from one test never reach another; only
		// /rest is a web service context, which is why a /rest request with no matching pattern
		// gets Webservice rather than Default.
		manager = new WebAuthenticationManagerImpl();
		manager.setDefaultClientName("Default");
		manager.setWebserviceClientName("Webservice");
		manager.setUnsecuredClientName("Anonymous");
		manager.setOpenClientName("Open");
		manager.setWebserviceContexts(new HashSet<>(Arrays.asList("/rest")));
	}

	static MockServletContext context(String path, String... initParameters) {
		MockServletContext context = new MockServletContext();
		context.setContextPath(path);
		for (int i = 0; i < initParameters.length; i += 2) {
			context.addInitParameter(initParameters[i], initParameters[i + 1]);
		}
		return context;
	}

	/**
	 * The request URI includes the context path while the servlet path is set on its own, e.g. /ui
	 * with /secure/page gives URI /ui/secure/page and servlet path /secure/page, so the manager
	 * sees both the full URI and the context-relative path.
	 */
	static MockHttpServletRequest request(MockServletContext context, String path) {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", context.getContextPath() + path);
		request.setContextPath(context.getContextPath());
		request.setServletPath(path);
		return request;
	}

	@Test
	public void patternsAreMatchedWithTheirContextPath() {
		MockServletContext ui = context("/ui", "securedPatterns", "/secure/**", "unsecuredPatterns", "/public/**,/secure/open/**");
		MockServletContext other = context("/other", "unsecuredPatterns", "/public/**");
		// Both contexts are registered before any lookup, and the /other lookups show that
		// patterns are kept per context rather than pooled.
		manager.register(ui);
		manager.register(other);

		assertEquals("Default", manager.getClientName(request(ui, "/secure/page")));
		// secured patterns come first
		assertEquals("Default", manager.getClientName(request(ui, "/secure/open/page")));
		assertEquals("Anonymous", manager.getClientName(request(ui, "/public/page")));
		// unlisted paths of a context fall back to the default client
		assertEquals("Default", manager.getClientName(request(ui, "/elsewhere")));
		// /ui's patterns don't reach /other
		assertEquals("Default", manager.getClientName(request(other, "/secure/page")));
		assertEquals("Anonymous", manager.getClientName(request(other, "/public/page")));
	}

	@Test
	public void registeredWebserviceConfigurationIsUnregisteredByEqualMappings() {
		MockServletContext rest = context("/rest");
		manager.register(rest);
		WebserviceAuthenticationConfiguration configuration = new WebserviceAuthenticationConfiguration();
		// This pattern carries the /rest prefix, unlike context init patterns, which are relative
		// to the context path; the request for /open/service under /rest still matches it.
		configuration.setUnsecuredPatterns(Collections.singletonList("/rest/open/**"));

		manager.register(configuration);
		assertEquals("Anonymous", manager.getClientName(request(rest, "/open/service")));
		assertEquals("Webservice", manager.getClientName(request(rest, "/service")));

		// After unregistering, /open/service falls back to the context's own Webservice client.
		manager.unregister(configuration);
		assertEquals("Webservice", manager.getClientName(request(rest, "/open/service")));
	}

	@Test
	public void deferredPatternsAreSkippedAndUnsecuredContextsDefaultToAnonymous() {
		MockServletContext ui = context("/ui", "securedPatterns", "deferred,/secure/**");
		MockServletContext open = context("/open", "unsecuredPatterns", "deferred");
		manager.register(ui);
		manager.register(open);

		assertEquals("Default", manager.getClientName(request(ui, "/secure/page")));
		// no unsecured patterns: the whole context is unsecured
		assertEquals("Anonymous", manager.getClientName(request(ui, "/page")));
		// given unsecured patterns, the default secured pattern is no longer added
		assertEquals("Default", manager.getClientName(request(open, "/page")));
	}

	@Test
	public void restOpenedWhenAuthenticationIsNotRequired() {
		MockServletContext rest = context("/rest");
		manager.register(rest);
		// The REST flag is read on each lookup: the same registered /rest context answers
		// Webservice while authentication is required and Open once it is not.
		manager.setAuthenticationRESTRequired(true);
		assertEquals("Webservice", manager.getClientName(request(rest, "/service")));
		manager.setAuthenticationRESTRequired(false);
		assertEquals("Open", manager.getClientName(request(rest, "/service")));
	}

	@Test
	public void ssoReplacesTheUnsecuredClientOfUiContextsOnly() {
		// SSO here needs the client name, the SSO_STS authenticator and the enabled flag; before
		// setSsoAuthEnabled(true), the fully unsecured /ui still maps to Anonymous.
		manager.setSsoClientName("Sso");
		manager.setAuthenticatorName("SSO_STS");
		MockServletContext ui = context("/ui", "unsecuredPatterns", "/**");
		MockServletContext nonSso = context("/app", "unsecuredPatterns", "/**", "nonssoPatterns", "/**");
		MockServletContext managers = context("/managers", "unsecuredPatterns", "/**");
		MockServletContext rest = context("/rest");
		for (MockServletContext context : Arrays.asList(ui, nonSso, managers, rest)) {
			manager.register(context);
		}
		assertEquals("Anonymous", manager.getClientName(request(ui, "/page")));

		manager.setSsoAuthEnabled(true);
		// With SSO on, only /ui changes: /managers stays Anonymous despite having the same
		// unsecured pattern, and /rest, a web service context, stays Webservice.
		assertEquals("Sso", manager.getClientName(request(ui, "/page")));
		assertEquals("Anonymous", manager.getClientName(request(nonSso, "/page")));
		assertEquals("Anonymous", manager.getClientName(request(managers, "/page")));
		assertEquals("Webservice", manager.getClientName(request(rest, "/page")));
	}

	@Test
	public void relayStateIsKeptInTheSession() {
		manager.setSsoClientName("Sso");
		manager.setAuthenticatorName("SSO_STS");
		manager.setSsoAuthEnabled(true);
		MockServletContext ui = context("/ui", "unsecuredPatterns", "/**");
		manager.register(ui);

		// getClientName stores the relay state in the session as a side effect. A request with
		// Accept: text/html keeps its full URI /ui/page, while the request without that header
		// keeps only the context path /ui.
		MockHttpServletRequest page = request(ui, "/page");
		page.addHeader("Accept", "text/html");
		manager.getClientName(page);
		assertEquals("/ui/page", page.getSession().getAttribute(WebAuthenticationManagerImpl.SAML_RELAY_STATE_ATTRIBUTE));

		MockHttpServletRequest data = request(ui, "/data");
		manager.getClientName(data);
		assertEquals("/ui", data.getSession().getAttribute(WebAuthenticationManagerImpl.SAML_RELAY_STATE_ATTRIBUTE));

		// An external application request is recorded from its parameters: externalapp=Y and
		// relaystate=app1 give extapp=yapp1, with the flag in lower case, as the assertion shows.
		MockHttpServletRequest external = request(ui, "/page");
		external.setParameter("relaystate", "app1");
		external.setParameter("externalapp", "Y");
		manager.getClientName(external);
		assertEquals("extapp=yapp1", external.getSession().getAttribute(WebAuthenticationManagerImpl.SAML_RELAY_STATE_ATTRIBUTE));
	}
}
