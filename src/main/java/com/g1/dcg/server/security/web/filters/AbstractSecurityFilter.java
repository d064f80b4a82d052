/*
 * Narrows the servlet filter contract to HTTP. The generic doFilter casts the request and response
 * and passes them to the abstract HTTP overload, so subclasses implement only that overload; a
 * non-HTTP request or response makes the cast throw ClassCastException.
 */
package com.g1.dcg.server.security.web.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the module's filters: they see HTTP requests and responses only.
 */
public abstract class AbstractSecurityFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
	}

	protected abstract void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;
}
