package com.g1.dcg.server.security.web.session;

/**
 * Marks the sessions the module keeps in a cache shared by the server's nodes.
 */
public interface CachableSession {
}
