package com.g1.dcg.server.security.web.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps icons cacheable: it marks requests for icons so that the no-cache headers of the security
 * chain (OverwritingCacheControlHeadersWriter) leave their answers alone.
 */
public class IconCacheFilter extends AbstractSecurityFilter {

	static final String CACHEABLE_ATTRIBUTE = IconCacheFilter.class.getName() + ".cacheable";

	private static final String ICON_PATH = ".*\\.(ico|png|gif|svg)$";

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request.getRequestURI().toLowerCase().matches(ICON_PATH)) {
			request.setAttribute(CACHEABLE_ATTRIBUTE, Boolean.TRUE);
		}
		chain.doFilter(request, response);
	}
}
