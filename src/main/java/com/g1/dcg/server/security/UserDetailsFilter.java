package com.g1.dcg.server.security;

/**
 * Decides by user name whether a user belongs to a group, such as the users of one authenticator.
 */
public interface UserDetailsFilter {

	boolean allows(String username);
}
