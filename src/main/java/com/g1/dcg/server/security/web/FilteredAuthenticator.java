/*
 * Routes username/password credentials to one of two pac4j authenticators. Names the filter allows
 * go to matchesAuthenticator; all other names go to defaultAuthenticator, and so do all names when
 * no filter is set. Credentials of any other type are rejected with IllegalArgumentException
 * before either delegate is consulted.
 */
package com.g1.dcg.server.security.web;

import com.g1.dcg.server.security.UserDetailsFilter;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.exception.HttpAction;

public class FilteredAuthenticator implements Authenticator<Credentials> {
	
	private UserDetailsFilter filter;
	private Authenticator<Credentials> matchesAuthenticator;
	private Authenticator<Credentials> defaultAuthenticator;
	
	public void setUserFilter(UserDetailsFilter filter) {
		this.filter = filter;
	}
	
	public void setMatchesAuthenticator(Authenticator<Credentials> auth) {
		this.matchesAuthenticator = auth;
	}
	
	public void setDefaultAuthenticator(Authenticator<Credentials> auth) {
		this.defaultAuthenticator = auth;
	}
	
	@Override
	public void validate(Credentials credentials, WebContext context) throws HttpAction, CredentialsException {
		String username = "";
		if(credentials instanceof UsernamePasswordCredentials) {
			username = ((UsernamePasswordCredentials)credentials).getUsername();
		} else {
			throw new IllegalArgumentException("Undable to parse username from credentials of type " + credentials.getClass());
		}
		// For example, with a filter that allows only "admin", "admin" goes to the matches
		// authenticator and "guest" goes to the default one; with a null filter every name takes
		// the default path.
		if(filter != null && filter.allows(username)) {
			this.matchesAuthenticator.validate(credentials, context);
		} else {
			this.defaultAuthenticator.validate(credentials, context);
		}
	}
}
