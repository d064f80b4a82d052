/*
 * Wraps the standard HTTP Basic extraction so that missing credentials, refused system logins and
 * any extraction failure all end in a 401 response.
 */
package com.g1.dcg.server.security.web.clients;

import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.web.util.AuthenticateHeaderUtil;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.http.client.direct.DirectBasicAuthClient;
import org.springframework.security.authentication.DisabledException;

public class SpectrumDirectBasicAuthClient extends DirectBasicAuthClient {
	
	private boolean allowSystemLogin;
	
	public void setAllowSystemUserLogin(boolean value) {
		allowSystemLogin = value;
	}
	
	@Override
	public UsernamePasswordCredentials retrieveCredentials(WebContext context) throws HttpAction {
		try {
			UsernamePasswordCredentials credentials = super.retrieveCredentials(context);
			
			if (credentials == null) {
		    	// Adding the Basic challenge header tells the caller which scheme to retry with.
		    	AuthenticateHeaderUtil.add(context, "Basic realm=\"spectrum\"");
		    	throw HttpAction.unauthorized("No Credentials", context, null);
			}
			// System-user names are refused unless setAllowSystemUserLogin(true) was called.
			if (SecurityHelper.getInstance().isSystemUser(credentials.getUsername()) && !allowSystemLogin) {
				throw HttpAction.unauthorized("Invalid Credentials", context, null);
			}
			return credentials;
		} catch (DisabledException e) {
			throw HttpAction.unauthorized(e.getMessage(), context, null);
		} catch (Exception e) {
			throw HttpAction.unauthorized("Invalid Credentials", context, null);
		}
	}

}
