package com.g1.dcg.server.security.web;

/**
 * A part with a start and an end that its owner drives.
 */
public interface Initializable {

	void initialize();

	void destroy();
}
