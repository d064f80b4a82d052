/*
 * Abstract pac4j LDAP profile service whose package-private constructors pass an ldaptive
 * Authenticator, and optionally an attribute list, to LdapProfileService; subclasses must define
 * how a TechnicalException raised during validation is retried.
 */
package com.g1.dcg.server.security.web.ldap;

import org.ldaptive.auth.Authenticator;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.core.exception.TechnicalException;
import org.pac4j.ldap.profile.service.LdapProfileService;

public abstract class LdapAuthenticator extends LdapProfileService {

	private LdapAuthenticatorAdapter ldapAuthenticatorAdapter;

	LdapAuthenticator() {
	}

	LdapAuthenticator(Authenticator ldapAuthenticator, String attributes) {

		super(ldapAuthenticator, attributes);
	}

	LdapAuthenticator(Authenticator ldapAuthenticator) {

		super(ldapAuthenticator);
	}

	/**
	 * Implementations receive the attempt number so they can stop after a limit; the multiple-DN
	 * subclass sleeps and reruns validation with currentCount plus one.
	 */
	protected abstract void handleRetry(final TechnicalException e, final UsernamePasswordCredentials credentials,
			final WebContext context, final int currentCount)
			throws HttpAction, CredentialsException;

}
