/*
 * Lets callers add or remove listeners that receive login outcomes.
 */
package com.g1.dcg.server.security;

public interface LoginMonitor {
    
    void registerListener(LoginListener listener); 
    
    void unregisterListener(LoginListener listener);
    
    
}
