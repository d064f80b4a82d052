/*
 * Receives the user name of each successful or failed login attempt.
 */
package com.g1.dcg.server.security;

public interface LoginListener {
    
    void loginSucceeded(String name);
    
    void loginFailed(String name);
    
    
}
