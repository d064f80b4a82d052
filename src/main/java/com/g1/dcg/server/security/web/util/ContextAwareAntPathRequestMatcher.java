package com.g1.dcg.server.security.web.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;

/**
 * Matches an ant pattern against the whole path of a request, context path included, so
 * "/rest/**" matches every request of the /rest context. Matchers of the same pattern are equal.
 */
public class ContextAwareAntPathRequestMatcher implements RequestMatcher {

	private static final AntPathMatcher matcher = new AntPathMatcher();

	private final String pattern;

	public ContextAwareAntPathRequestMatcher(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean matches(HttpServletRequest request) {
		String path = request.getContextPath() + request.getServletPath();
		if (request.getPathInfo() != null) {
			path += request.getPathInfo();
		}
		return matcher.match(pattern, path);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ContextAwareAntPathRequestMatcher) && pattern.equals(((ContextAwareAntPathRequestMatcher) obj).pattern);
	}

	@Override
	public int hashCode() {
		return pattern.hashCode();
	}

	@Override
	public String toString() {
		return "ContextAwareAntPathRequestMatcher [pattern=" + pattern + "]";
	}
}
