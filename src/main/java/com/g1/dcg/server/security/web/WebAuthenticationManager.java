package com.g1.dcg.server.security.web;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.session.Session;
import org.springframework.session.SessionRepository;

/**
 * Knows, per web application, which client authenticates a request and where its sessions live.
 */
public interface WebAuthenticationManager {

	void register(ServletContext context);

	String getClientName(HttpServletRequest httpRequest);

	SessionRepository<Session> getSessionRepository(ServletContext context);
}
