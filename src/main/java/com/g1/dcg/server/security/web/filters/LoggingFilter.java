/*
 * Wraps the rest of a filter chain and writes one info line for each request once the chain
 * returns. The line carries the name given at construction, so requests from several chains can be
 * told apart in the log.
 */
package com.g1.dcg.server.security.web.filters;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each request of a security chain, under the chain's name, with the status it answered.
 */
public class LoggingFilter extends AbstractSecurityFilter {

	private static final Logger logger = LoggerFactory.getLogger(LoggingFilter.class);

	private final String chainName;

	public LoggingFilter(String chainName) {
		this.chainName = chainName;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			chain.doFilter(request, response);
		} finally {
			// Because this runs in finally, a request whose chain throws is still logged, with
			// whatever status the response held when the exception passed through.
			logger.info("[{}] {} {} -> {}", chainName, request.getMethod(), request.getRequestURI(), response.getStatus());
		}
	}
}
