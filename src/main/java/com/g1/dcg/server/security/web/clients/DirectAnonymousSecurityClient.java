/*
 * Authenticates every request without reading anything from it. The extractor always returns the
 * shared anonymous credentials, and the authenticator attaches a new profile with id anonymous and
 * the integrator role.
 */
package com.g1.dcg.server.security.web.clients;

import org.pac4j.core.client.DirectClient;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.AnonymousCredentials;
import org.pac4j.core.profile.CommonProfile;

public class DirectAnonymousSecurityClient extends DirectClient<AnonymousCredentials, CommonProfile> {

	@Override
	protected void clientInit(WebContext context) {
		defaultCredentialsExtractor(ctx -> AnonymousCredentials.INSTANCE);
		defaultAuthenticator((cred, ctx) -> {
			CommonProfile profile = new CommonProfile();
			profile.setId("anonymous");
			profile.addRole("integrator");
			cred.setUserProfile(profile);
		});
	}
	
}
