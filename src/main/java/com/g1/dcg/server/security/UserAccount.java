package com.g1.dcg.server.security;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A stored user account: name, encoded password, role names and whether it may log in. New
 * accounts are enabled.
 */
public class UserAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String password;
	private Set<String> roles = new HashSet<>();
	private boolean enabled = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Set<String> getRoles() {
		return roles;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
