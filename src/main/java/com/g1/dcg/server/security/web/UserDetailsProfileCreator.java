/*
 * Turns a username into a pac4j CommonProfile by loading Spring Security UserDetails through the
 * injected service, using the username as the profile id and each granted authority as a role.
 * Call setUserDetailsService before any create call. A disabled account throws DisabledException,
 * and a null UserDetails gives a null profile.
 */
package com.g1.dcg.server.security.web;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.profile.creator.ProfileCreator;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public class UserDetailsProfileCreator implements ProfileCreator<UsernamePasswordCredentials, CommonProfile> {
	private UserDetailsService userDetailsService;
	
	public void setUserDetailsService(UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}
	
	/**
	 * Whatever the service throws for an unknown name passes straight through; if it returns null,
	 * the result is null.
	 */
	public CommonProfile createProfile(String username) {
		/* Obtain user details */
		UserDetails userDetails = this.userDetailsService.loadUserByUsername(username);
		/* Map them to a Pac4J profile */
		return this.createProfile(userDetails);
	}
	
	@Override
	public CommonProfile create(UsernamePasswordCredentials credentials, WebContext context) throws HttpAction {
		// Only the username is used; the password and the web context are not checked here.
		return this.createProfile(credentials.getUsername());
	}

	public CommonProfile createProfile(UserDetails userDetails) {
		CommonProfile profile = null;

		// A null UserDetails skips mapping, and the method returns the initial null.
		if (userDetails != null) {
			// Checked before any profile is built, so a disabled user never gets one.
			if (!userDetails.isEnabled()) {
				throw new DisabledException("User account [" + userDetails.getUsername() + "] has been disabled");
			}
			profile = new CommonProfile();
			
			profile.setId(userDetails.getUsername());

			this.attachRoles(profile, userDetails);
		}

		return profile;
	}

	private void attachRoles(CommonProfile profile, UserDetails userDetails) {
		/* Attach any roles to the profile */
		for (GrantedAuthority role : userDetails.getAuthorities()) {
			// Each authority string becomes one role, in the order getAuthorities yields them.
			profile.addRole(role.getAuthority());
		}
	}
}
