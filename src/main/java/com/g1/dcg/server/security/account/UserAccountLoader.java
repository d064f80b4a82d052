/*
 * Storage-side operations for user accounts: create one, read some by a list of names, or read
 * them all. The RemoteManager attributes name the bean userAccountLoader and declare
 * point-to-point, non-async delivery to configuration nodes.
 */
package com.g1.dcg.server.security.account;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;

@RemoteManager(beanName="userAccountLoader", contextName="PlatformCommon", destinationType = MessageType.PointToPoint, nodeType = NodeFilter.Configuration, async = false)
public interface UserAccountLoader {
	
	public void createAccount(UserAccount account);
	
	public List<UserAccount> readAccountsById(List<String> names);
	
	public List<UserAccount> readAllAccounts();
}
