/*
 * Turns role names into Spring Security granted authorities, either from a given role set or from
 * the roles of an account looked up by user name. The name-based path looks up the account through
 * the injected account service and then reuses the set-based path, so both yield one
 * SimpleGrantedAuthority per role string.
 */
package com.g1.dcg.server.security;

import com.g1.dcg.server.security.account.UserAccountService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class AuthoritiesFactoryImpl implements AuthoritiesFactory {

	private UserAccountService userAccountService;
	
	public void setUserAccountService(UserAccountService userAccountService) {
		this.userAccountService = userAccountService;
	}
	
	@Override
	public Collection<? extends GrantedAuthority> create(Set<String> roles) {
		Collection<GrantedAuthority> authorities = new ArrayList<>();
		for(String role: roles) {
			authorities.add(new SimpleGrantedAuthority(role));
		}
		return authorities;
	}

	public Collection<? extends GrantedAuthority> create(String username) {
		UserAccount account = userAccountService.getAccount(username);
		// An unknown name fails with UsernameNotFoundException instead of producing an empty
		// authority list.
		if(account == null) {
			throw new UsernameNotFoundException("No user with name [" + username + "] was found.");
		}
		return create(account.getRoles());
	}
	
	
}
