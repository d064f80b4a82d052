// Stand-in for the host: its store of user accounts, held in this process's memory.
package com.pb.spectrum.host;

import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.account.UserAccountLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class InMemoryUserAccountLoader implements UserAccountLoader {

	private final Map<String, UserAccount> accounts = new ConcurrentSkipListMap<>();

	@Override
	public void createAccount(UserAccount account) {
		accounts.put(account.getName(), account);
	}

	@Override
	public List<UserAccount> readAccountsById(List<String> names) {
		List<UserAccount> found = new ArrayList<>();
		for (String name : names) {
			if (accounts.containsKey(name)) {
				found.add(accounts.get(name));
			}
		}
		return found;
	}

	@Override
	public List<UserAccount> readAllAccounts() {
		return new ArrayList<>(accounts.values());
	}
}
