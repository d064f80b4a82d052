/*
 * Passes a wrapped response down the chain so that, for the header names given to
 * setSingletonHeaders, each add call becomes a set call. Only the last value written survives for
 * those headers, while all other headers keep normal add behaviour. The name set belongs to the
 * filter instance and is shared by every request.
 */
package com.g1.dcg.server.security.web.filters;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps one value of each listed response header (names ignore case): adding such a header
 * replaces the value set before.
 */
public class SingletonHeaderFilter extends AbstractSecurityFilter {

	/**
	 * Until setSingletonHeaders is called the set is empty, so every add passes straight through.
	 */
	private Set<String> singletonHeaders = Collections.emptySet();

	public void setSingletonHeaders(Set<String> headers) {
		// CASE_INSENSITIVE_ORDER makes contains ignore case, so a name configured as
		// "Cache-Control" also catches addHeader("cache-control", ...). Each call replaces the
		// whole set, and null leaves it empty.
		singletonHeaders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		if (headers != null) {
			singletonHeaders.addAll(headers);
		}
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		chain.doFilter(request, new HttpServletResponseWrapper(response) {
			@Override
			public void addHeader(String name, String value) {
				if (singletonHeaders.contains(name)) {
					// setHeader replaces any earlier value of the header instead of appending
					// another one.
					setHeader(name, value);
				} else {
					super.addHeader(name, value);
				}
			}

			@Override
			public void addDateHeader(String name, long date) {
				if (singletonHeaders.contains(name)) {
					setDateHeader(name, date);
				} else {
					super.addDateHeader(name, date);
				}
			}

			@Override
			public void addIntHeader(String name, int value) {
				if (singletonHeaders.contains(name)) {
					setIntHeader(name, value);
				} else {
					super.addIntHeader(name, value);
				}
			}
		});
	}
}
