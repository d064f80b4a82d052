/*
 * Account operations used by the security code: create an account, find one by name, or list all
 * of them.
 */
package com.g1.dcg.server.security.account;

import com.g1.dcg.server.security.UserAccount;

import java.util.List;

public interface UserAccountService {
	
	public void createAccount(UserAccount userAccount);
	
	public UserAccount getAccount(String name);
	
	public List<UserAccount> listAccounts();

}
