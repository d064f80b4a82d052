package com.g1.dcg.server.security;

/**
 * Dispatching side of login notification: told the outcome of each login.
 */
public interface LoginManager {

	void loginExecuted(String name, boolean succeeded);
}
