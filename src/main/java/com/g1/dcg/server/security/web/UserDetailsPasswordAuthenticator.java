/*
 * pac4j authenticator that checks a user name and password against Spring Security user details.
 * It loads the user, compares the submitted password with the stored one through the password
 * encoder, and on success attaches a profile built from the user details to the credentials. Both
 * wrong passwords and successful logins are reported to the login monitor, so its listeners hear
 * about them.
 */
package com.g1.dcg.server.security.web;

import com.g1.dcg.server.security.LoginMonitorManager;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.core.profile.CommonProfile;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;

public class UserDetailsPasswordAuthenticator implements Authenticator<UsernamePasswordCredentials> {

	private UserDetailsService userDetailsService;
	private PasswordEncoder passwordEncoder;
	private LoginMonitorManager loginMonitorManager;
	private UserDetailsProfileCreator profileCreator;
	
	public void setUserDetailsService(UserDetailsService svc) {
		this.userDetailsService = svc;
	}
	
	public void setLoginMonitorManager(LoginMonitorManager loginMonitorManager) {
	    this.loginMonitorManager = loginMonitorManager;
	}
	
	public void setPasswordEncoder(PasswordEncoder encoder) {
		this.passwordEncoder = encoder;
	}
	
	public void setProfileCreator(UserDetailsProfileCreator profileCreator) {
		this.profileCreator = profileCreator;
	}
	
	@Override
	public void validate(UsernamePasswordCredentials credentials, WebContext context) {
		String username = credentials.getUsername();
		UserDetails userDetails = this.userDetailsService.loadUserByUsername(username);
		// A user details service may signal an unknown user by throwing or by returning null; this
		// check covers the null case. Neither case is reported to the login monitor, which only
		// hears password results.
		if(userDetails == null) {
			throw new UsernameNotFoundException("Unknown user: " + username);
		}
		// matches takes the raw submitted password first and the stored value second.
		if(!this.passwordEncoder.matches(credentials.getPassword(), userDetails.getPassword())){
		    this.loginMonitorManager.loginExecuted(username, false);
			throw new BadCredentialsException("Invalid username or password");
		}
		CommonProfile profile = profileCreator.createProfile(userDetails);
		credentials.setUserProfile(profile);
		// Success is reported only after the profile has been attached to the credentials.
		this.loginMonitorManager.loginExecuted(username, true);
			   
	}
}
