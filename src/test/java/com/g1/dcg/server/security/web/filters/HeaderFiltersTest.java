/*
 * Exercises the response header filters directly on Spring mock servlet objects, with no running
 * host. The chain passed to SingletonHeaderFilter adds headers downstream, so the assertions read
 * what the filter left after the chain ran. The cache writer is called on responses that already
 * carry a Cache-Control value.
 */
package com.g1.dcg.server.security.web.filters;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class HeaderFiltersTest {

	@Test
	public void singletonHeadersKeepOneValue() throws Exception {
		SingletonHeaderFilter filter = new SingletonHeaderFilter();
		filter.setSingletonHeaders(new HashSet<>(Arrays.asList("X-Frame-Options")));
		MockHttpServletResponse response = new MockHttpServletResponse();

		// The two X-Frame-Options names differ only in letter case, and only the later value DENY
		// is kept, so singleton headers are matched regardless of case. Vary is not listed as a
		// singleton, so both of its values stay.
		filter.doFilter(new MockHttpServletRequest(), response, new MockFilterChain() {
			@Override
			public void doFilter(javax.servlet.ServletRequest request, javax.servlet.ServletResponse res) {
				javax.servlet.http.HttpServletResponse http = (javax.servlet.http.HttpServletResponse) res;
				http.addHeader("x-frame-options", "SAMEORIGIN");
				http.addHeader("X-Frame-Options", "DENY");
				http.addHeader("Vary", "Accept");
				http.addHeader("Vary", "Origin");
			}
		});

		assertEquals(Collections.singletonList("DENY"), response.getHeaders("X-Frame-Options"));
		assertEquals(Arrays.asList("Accept", "Origin"), response.getHeaders("Vary"));
	}

	@Test
	public void noCacheHeadersOverwriteEarlierOnesExceptOnIcons() throws Exception {
		OverwritingCacheControlHeadersWriter writer = new OverwritingCacheControlHeadersWriter();
		MockHttpServletResponse page = new MockHttpServletResponse();
		page.setHeader("Cache-Control", "max-age=3600");
		writer.writeHeaders(new MockHttpServletRequest("GET", "/ui/page.html"), page);
		assertEquals(Collections.singletonList("no-cache, no-store, max-age=0, must-revalidate"), page.getHeaders("Cache-Control"));
		assertEquals("no-cache", page.getHeader("Pragma"));

		MockHttpServletRequest icon = new MockHttpServletRequest("GET", "/ui/images/logo.PNG");
		MockHttpServletResponse iconResponse = new MockHttpServletResponse();
		iconResponse.setHeader("Cache-Control", "max-age=3600");
		// IconCacheFilter runs on the icon request first; after that, the writer leaves
		// max-age=3600 in place, and the upper-case .PNG extension still counts as an icon.
		new IconCacheFilter().doFilter(icon, iconResponse, new MockFilterChain());
		writer.writeHeaders(icon, iconResponse);
		assertEquals("max-age=3600", iconResponse.getHeader("Cache-Control"));
	}
}
