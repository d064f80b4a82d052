package com.g1.dcg.server.security.web;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Names the client for the requests a matcher matches. Two mappings are equal when their matchers
 * and names are.
 */
public class ClientNameMapping {

	private final RequestMatcher matcher;
	private final String name;

	public ClientNameMapping(RequestMatcher matcher, String name) {
		this.matcher = matcher;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean matches(HttpServletRequest request) {
		return matcher.matches(request);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientNameMapping)) {
			return false;
		}
		ClientNameMapping other = (ClientNameMapping) obj;
		return Objects.equals(matcher, other.matcher) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(matcher, name);
	}
}
