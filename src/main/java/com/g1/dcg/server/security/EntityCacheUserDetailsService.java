/*
 * Adapts the account service to Spring Security's UserDetailsService. It looks up an account by
 * name, turns the account's role set into authorities through the injected factory, and builds a
 * Spring User from the account's name, password and enabled flag. Both collaborators must be set
 * before the first lookup.
 */
package com.g1.dcg.server.security;

import com.g1.dcg.server.security.account.UserAccountService;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class EntityCacheUserDetailsService implements UserDetailsService {
	
	private UserAccountService userAccountService;
	private AuthoritiesFactory authoritiesFactory;
	

	public void setUserAccountService(UserAccountService userAccountService) {
		this.userAccountService = userAccountService;
	}
	
	public void setAuthoritiesFactory(AuthoritiesFactory authoritiesFactory) {
		this.authoritiesFactory = authoritiesFactory;
	}
	
	public void start() {
		
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

		UserAccount account = this.userAccountService.getAccount(username);
		if(account == null){
			throw new UsernameNotFoundException("No user with name [" + username + "] was found.");
		}
		
		Collection<? extends GrantedAuthority> authorities = authoritiesFactory.create(account.getRoles());
		
		// The three true arguments mark the user as never expired, with credentials never expired
		// and never locked; only the enabled flag comes from the account.
		return new org.springframework.security.core.userdetails.User(account.getName(), account.getPassword(), account.isEnabled(), true, true, true, authorities);
	}	

}
