/*
 * Drives the module over HTTP with Basic credentials and also calls its beans directly. One
 * fixture is started before all tests and closed after them, so accounts created and flags changed
 * in one test carry over to the others. A test that changes shared state restores it.
 */
package com.g1.dcg.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.server.security.account.UserAccountService;
import com.g1.dcg.server.security.web.CreateIfMissingUserDetailsService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Basic-auth logins against stored accounts, login notifications, unknown users and
 * the account calls, through the module's configuration as the host loads it.
 */
public class BasicAuthLoginTest {

	private static HostFixture host;

	@BeforeClass
	public static void start() throws Exception {
		host = new HostFixture();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.close();
	}

	@Test
	public void basicAuthLoginAgainstStoredAccounts() throws Exception {
		HostFixture.Answer ok = host.get("/rest/page", "admin:admin");
		assertEquals(200, ok.status);
		// who() strips the session counter line, so the body compares equal however many requests
		// the session has served.
		assertEquals("user: admin\nroles: [admin, user]\n", ok.who());
		// A differently cased user name still logs in.
		assertEquals(200, host.get("/rest/page", "Alice:wonderland").status);

		assertEquals(401, host.get("/rest/page", "admin:wrong").status);
		assertEquals(401, host.get("/rest/page", "nobody:secret").status);
		assertEquals(401, host.get("/rest/page", "bob:builder").status);
		// the system user is refused unless allowSystemUserLogin
		assertEquals(401, host.get("/rest/page", "SYSTEM:system").status);
		HostFixture.Answer none = host.get("/rest/page", null);
		assertEquals(401, none.status);
		// With no credentials the 401 carries a Basic challenge.
		assertEquals("Basic realm=\"spectrum\"", none.header("WWW-Authenticate"));
	}

	@Test
	public void loginOutcomesReachRegisteredListeners() throws Exception {
		HostFixture.Logins outcomes = new HostFixture.Logins();
		LoginMonitor monitor = host.module.getBean(LoginMonitor.class);
		monitor.registerListener(outcomes);
		host.get("/rest/page", "alice:wonderland");
		host.get("/rest/page", "alice:nope");
		monitor.unregisterListener(outcomes);
		host.get("/rest/page", "alice:wonderland");

		// The request made after unregisterListener adds nothing, so the list holds only the first
		// two outcomes, in order.
		assertEquals(Arrays.asList("ok alice", "failed alice"), outcomes);
	}

	@Test
	public void unknownUsersAreCreatedWhenAskedAndTheAnonymousUserNeverIs() {
		CreateIfMissingUserDetailsService users = host.module.getBean(CreateIfMissingUserDetailsService.class);
		UserAccountService accounts = host.module.getBean(UserAccountService.class);
		try {
			users.loadUserByUsername("newbie");
			fail("created though createNonExistingUser is off");
		} catch (UsernameNotFoundException expected) {
			// A failed lookup must leave no account behind.
			assertNull(accounts.getAccount("newbie"));
		}
		// The anonymous user resolves even with creation off, and despite the capitalised input.
		assertEquals("anonymous", users.loadUserByUsername("Anonymous").getUsername().toLowerCase());

		users.setCreateNonExistingUser(true);
		try {
			assertEquals("[user]", users.loadUserByUsername("Newbie").getAuthorities().toString());
			// The created account has only the user role and is stored under the lower-case name.
			assertEquals(Collections.singleton("user"), accounts.getAccount("newbie").getRoles());
			assertTrue(accounts.getAccount("newbie").isEnabled());
			users.loadUserByUsername("anonymous");
			// Even with creation on, looking up the anonymous user stores no account.
			assertNull(accounts.getAccount("anonymous"));
		} finally {
			// The service bean is shared with the other tests, so creation is switched back off.
			users.setCreateNonExistingUser(false);
		}
	}

	@Test
	public void accountCallsAndAuthorities() {
		UserAccountService accounts = host.module.getBean(UserAccountService.class);
		UserAccount carol = new UserAccount();
		carol.setName("Carol");
		carol.setPassword("x");
		carol.setRoles(Collections.singleton("integrator"));
		accounts.createAccount(carol);

		// Lookup ignores case, and the listed name is lower case although the account was created
		// as "Carol".
		assertNotNull(accounts.getAccount("CAROL"));
		assertTrue(accounts.listAccounts().stream().anyMatch(a -> a.getName().equals("carol")));
		AuthoritiesFactoryImpl authorities = host.module.getBean(AuthoritiesFactoryImpl.class);
		// The factory builds authorities from the stored account's roles, looked up by name, and
		// throws UsernameNotFoundException when no account exists.
		assertEquals("[integrator]", authorities.create("carol").toString());
		try {
			authorities.create("nobody");
			fail();
		} catch (UsernameNotFoundException expected) {
		}
	}
}
