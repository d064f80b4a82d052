/*
 * Wraps another UserDetailsService and can make up a user when that service reports an unknown
 * name. Anonymous user names get an account that is never stored. Other names get an account that
 * is also saved through the account service, but only when createNonExistingUser is on; otherwise
 * the original exception is rethrown. A made-up account has only the "user" role and a random
 * password.
 */
package com.g1.dcg.server.security.web;

import com.g1.dcg.server.security.AuthoritiesFactory;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.account.UserAccountService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class CreateIfMissingUserDetailsService implements UserDetailsService {

	private UserDetailsService delegate;
	/**
	 * Defaults to false, so unknown non-anonymous users are rejected unless this flag is set.
	 */
	private boolean createNonExistingUser;
	private AuthoritiesFactory authoritiesFactory;
	private UserAccountService userAccountService;
	private SecurityHelper securityHelper;
	
	public void setDelegate(UserDetailsService svc) {
		this.delegate = svc;
	}
	
	public void setCreateNonExistingUser(boolean flag) {
		this.createNonExistingUser = flag;
	}
	
	public void setAuthoritiesFactory(AuthoritiesFactory factory) {
		this.authoritiesFactory = factory;
	}
	
	public void setUserAccountService(UserAccountService userAccountService) {
		this.userAccountService = userAccountService;
	}
	
	public void setSecurityHelper(SecurityHelper helper) {
		this.securityHelper = helper;
	}
	
	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		try {
			return this.delegate.loadUserByUsername(username);
		} catch(UsernameNotFoundException e) {
			// The anonymous check comes before the create flag, so anonymous names are served even
			// when creation is off, and they are never persisted.
			if(securityHelper.isAnonymousUser(username)) {
				return createMissingUser(username, false);
			} else if(createNonExistingUser) {
				return createMissingUser(username, true);
			}
			throw e;
		}
	}
	
	private UserDetails createMissingUser(String username, boolean persist) {
		UserAccount account = new UserAccount();
		account.setName(username);
		// The password is a fresh random UUID and is not derived from any input.
		account.setPassword(UUID.randomUUID().toString());
		Set<String> roles = new HashSet<>();
		roles.add("user");
		account.setRoles(roles);
		if(persist){
			userAccountService.createAccount(account);
		}
		Collection<? extends GrantedAuthority> authorities = authoritiesFactory.create(roles);
		// All four status flags are true, so the made-up user is enabled, unexpired, and has
		// unexpired credentials and an unlocked account.
		return new org.springframework.security.core.userdetails.User(account.getName(), account.getPassword(), true, true, true, true, authorities);
	}
}
