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
		configuration.setUnsecuredPatterns(Collections.singletonList("/rest/open/**"));

		manager.register(configuration);
		assertEquals("Anonymous", manager.getClientName(request(rest, "/open/service")));
		assertEquals("Webservice", manager.getClientName(request(rest, "/service")));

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
		manager.setAuthenticationRESTRequired(true);
		assertEquals("Webservice", manager.getClientName(request(rest, "/service")));
		manager.setAuthenticationRESTRequired(false);
		assertEquals("Open", manager.getClientName(request(rest, "/service")));
	}
}
