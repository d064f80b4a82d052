package com.g1.dcg.server.security.web.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.pac4j.core.client.IndirectClient;
import org.pac4j.core.context.J2EContext;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Gives a request the Spring Security context kept in its HTTP session, when the request's client
 * keeps its logins in the session (an indirect client, such as SSO); direct clients authenticate
 * every request. The context is stored back when the request ends, and the thread's context is
 * always cleared then.
 */
public class SecurityContextPersistenceFilter extends AbstractClientNameAwareFilter {

	private static final String SECURITY_CONTEXT_ATTRIBUTE = "SPRING_SECURITY_CONTEXT";

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		boolean persist = getClient(new J2EContext(request, response)) instanceof IndirectClient;
		try {
			HttpSession session = persist ? request.getSession(false) : null;
			SecurityContext stored = session != null ? (SecurityContext) session.getAttribute(SECURITY_CONTEXT_ATTRIBUTE) : null;
			if (stored != null) {
				SecurityContextHolder.setContext(stored);
			}
			chain.doFilter(request, response);
			if (persist && SecurityContextHolder.getContext().getAuthentication() != null) {
				request.getSession().setAttribute(SECURITY_CONTEXT_ATTRIBUTE, SecurityContextHolder.getContext());
			}
		} finally {
			SecurityContextHolder.clearContext();
		}
	}
}
