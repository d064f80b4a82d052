package com.g1.dcg.server.security.web;

import javax.servlet.ServletContext;

import org.springframework.web.WebApplicationInitializer;

/**
 * The host calls create(servletContext).onStartup(servletContext) for each of its web applications.
 */
public interface WebApplicationInitializerFactory {

	WebApplicationInitializer create(ServletContext servletContext);
}
