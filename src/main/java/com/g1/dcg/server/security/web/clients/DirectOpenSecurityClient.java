/*
 * Authenticates requests as the system user without looking at them. The extractor builds token
 * credentials from the system token and this client's name. The authenticator logs in as the
 * system user and copies the profile of the resulting Pac4jAuthentication onto the credentials.
 */
package com.g1.dcg.server.security.web.clients;

import com.g1.dcg.server.security.SecurityHelper;

import org.pac4j.core.client.DirectClient;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.TokenCredentials;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.springframework.security.authentication.Pac4jAuthentication;

public class DirectOpenSecurityClient extends DirectClient<TokenCredentials, CommonProfile> {

	private SecurityHelper securityHelper;
	
	public void setSecurityHelper(SecurityHelper helper) {
		this.securityHelper = helper;
	}

	@Override
	protected void clientInit(WebContext context) {
		defaultCredentialsExtractor(ctx -> new TokenCredentials(securityHelper.getSystemToken(), getName()));
		defaultAuthenticator((cred, ctx) -> {
			// loginAsSystem must run first, so that the authentication read on the next line is
			// the system login.
			securityHelper.loginAsSystem();
			Pac4jAuthentication auth = (Pac4jAuthentication) SecurityHelper.getInstance().getAuthentication();
			cred.setUserProfile(auth.getProfile());
		});
	}
	
}
