/*
 * Account service with a name-keyed cache in front of a loader. Names are normalised by the
 * converter on both create and lookup, so with case-insensitive settings "Bob" and "bob" reach the
 * same entry. Lookups try the cache first, fall back to the loader, and store any account found
 * back into the cache. Listing always goes straight to the loader.
 */
package com.g1.dcg.server.security.account;

import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.UsernameConverter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EntityUserAccountService implements UserAccountService {

	private Map<String, UserAccount> userAccountCache;
	private UserAccountLoader userAccountLoader;
	protected UsernameConverter usernameConverter;
	
    public void setUsernameConverter(UsernameConverter usernameConverter) {
		this.usernameConverter = usernameConverter;
	}

	public void setUserAccountCache(Map<String, UserAccount> userAccountCache) {
		this.userAccountCache = userAccountCache;
	}

	public void setUserAccountLoader(UserAccountLoader userAccountLoader) {
		this.userAccountLoader = userAccountLoader;
	}

	@Override
	public void createAccount(UserAccount userAccount) {
	    userAccount.setName(usernameConverter.convertUsername(userAccount.getName()));
		this.userAccountLoader.createAccount(userAccount);
	}

	@Override
	public UserAccount getAccount(String name) {
	    name = usernameConverter.convertUsername(name);
		UserAccount acct = this.userAccountCache.get(name);
		if(acct == null) {
			// The loader takes a list of names; only the first returned account is used, and a
			// null or empty result means there is no such user.
			List<UserAccount> loadedAccts = this.userAccountLoader.readAccountsById(Collections.singletonList(name));
			acct = (loadedAccts != null && !loadedAccts.isEmpty() ? loadedAccts.get(0) : null);
		}
		if(acct != null) {
			// The entry is keyed by the account's own name, and it is written again even on a
			// cache hit.
			this.userAccountCache.put(acct.getName(), acct);
		}
		return acct;
	}

	@Override
	public List<UserAccount> listAccounts() {
		return this.userAccountLoader.readAllAccounts();
	}

	protected Map<String, UserAccount> getUserAccountCache() {
		return userAccountCache;
	}
}
