package com.g1.dcg.server.security;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import org.pac4j.core.profile.CommonProfile;
import org.pac4j.springframework.security.authentication.Pac4jAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Knows the special users (system and anonymous) and the Authentication of the current thread. The
 * module's configuration creates one and calls initialize, after which getInstance returns it.
 */
public class SecurityHelper {

	private static SecurityHelper instance = new SecurityHelper();

	private String systemUserName = "system";
	private final String anonymousUserName = "anonymous";
	private Set<String> systemUserRoles = new HashSet<>();
	/**
	 * Differs on every start, so it can't be known outside this process.
	 */
	private final String systemToken = UUID.randomUUID().toString();

	public static SecurityHelper getInstance() {
		return instance;
	}

	public void initialize() {
		instance = this;
	}

	public void setSystemUserName(String name) {
		this.systemUserName = name;
	}

	public void setSystemUserRoles(Set<String> roles) {
		this.systemUserRoles = roles;
	}

	/**
	 * The Authentication of this thread, or null.
	 */
	public Authentication getAuthentication() {
		return SecurityContextHolder.getContext().getAuthentication();
	}

	/**
	 * Names are compared ignoring case, as logins are.
	 */
	public boolean isAnonymousUser(String username) {
		return anonymousUserName.equalsIgnoreCase(username);
	}

	public boolean isSystemUser(String username) {
		return systemUserName.equalsIgnoreCase(username);
	}

	public String getSystemToken() {
		return systemToken;
	}

	/**
	 * Makes this thread act as the system user until its security context is cleared.
	 */
	public void loginAsSystem() {
		CommonProfile profile = new CommonProfile();
		profile.setId(systemUserName);
		profile.addRoles(systemUserRoles);
		LinkedHashMap<String, CommonProfile> profiles = new LinkedHashMap<>();
		profiles.put(systemUserName, profile);
		SecurityContextHolder.getContext().setAuthentication(new Pac4jAuthenticationToken(profiles));
	}
}
