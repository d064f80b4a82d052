package com.g1.dcg.server.security.web.filters;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets a browser carry its credentials in a cookie: a request without an Authorization header but
 * with an Authorization cookie (URL-encoded, e.g. "Basic%20dXNlcjpwYXNz") is seen by the filters
 * after this one as having that header.
 */
public class AuthenticationCookieFilter extends AbstractSecurityFilter {

	static final String AUTHORIZATION = "Authorization";

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		String cookieValue = null;
		if (request.getHeader(AUTHORIZATION) == null && request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (AUTHORIZATION.equals(cookie.getName())) {
					cookieValue = URLDecoder.decode(cookie.getValue(), "UTF-8");
				}
			}
		}
		if (cookieValue == null) {
			chain.doFilter(request, response);
			return;
		}
		final String authorization = cookieValue;
		chain.doFilter(new HttpServletRequestWrapper(request) {
			@Override
			public String getHeader(String name) {
				return AUTHORIZATION.equalsIgnoreCase(name) ? authorization : super.getHeader(name);
			}

			@Override
			public Enumeration<String> getHeaders(String name) {
				return AUTHORIZATION.equalsIgnoreCase(name) ? Collections.enumeration(Collections.singletonList(authorization)) : super.getHeaders(name);
			}
		}, response);
	}
}
