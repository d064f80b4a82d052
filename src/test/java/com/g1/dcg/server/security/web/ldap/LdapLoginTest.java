/*
 * Logs in against an in-memory UnboundID directory through a host fixture configured for the LDAP
 * authenticator. The directory is started once for the whole class; each host is built by host(),
 * which sets the LDAP system properties, starts a HostFixture and clears the properties again
 * whatever happens. A LoginMonitor listener records the outcome of each login, and
 * assertInterruptedLoginFails calls the basic authenticator bean directly to check how a pending
 * interrupt is handled. The unknown authenticator name is checked through Host.loadModule alone.
 */
package com.g1.dcg.server.security.web.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.server.security.HostFixture;
import com.g1.dcg.server.security.LoginMonitor;
import com.pb.spectrum.host.Host;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.core.exception.TechnicalException;
import org.springframework.beans.factory.BeanCreationException;

/**
 * The authenticator chosen by name, LDAP logins with role mapping over one or several
 * DN patterns, and the listed users sent to the server's own accounts.
 */
public class LdapLoginTest {

	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// Port 0 lets the system pick a free port, which is read back later with getListenPort.
		directory = newDirectory(0);
		directory.startListening();
	}

	private static InMemoryDirectoryServer newDirectory(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		// With no schema, entries are not checked against standard object class rules, so the
		// small person entries below are accepted as written.
		config.setSchema(null);
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=partners,dc=example,dc=com", "objectClass: organizationalUnit", "ou: partners");
		// carol holds role values under description, one of them a comma-separated list; dave has
		// no description values at all.
		directory.add("dn: uid=carol,ou=people,dc=example,dc=com", "objectClass: person", "uid: carol", "userPassword: carolpw",
				"description: admins", "description: staff, unknown");
		directory.add("dn: uid=dave,ou=partners,dc=example,dc=com", "objectClass: person", "uid: dave", "userPassword: davepw");
		return directory;
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	private static HostFixture host(String url, String dnFormat, String retryWaitInMillis) throws Exception {
		// The settings come as name/value pairs; roleMappings pairs directory values with host
		// roles, separated by semicolons, e.g. admins=admin.
		String[] settings = { "security.authenticator", "LDAP", "security.createNonExistingUser", "true", "security.ldap.url", url,
				"security.ldap.dnFormat", dnFormat, "security.ldap.rolesAttribute", "description",
				"security.ldap.roleMappings", "admins=admin;staff=user;nobody=integrator", "security.ldap.retryWaitInMillis", retryWaitInMillis };
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
		// The properties only need to exist while the fixture is being built; clearing them in
		// finally keeps them from reaching other tests even if the start fails.
		try {
			return new HostFixture();
		} finally {
			for (int i = 0; i < settings.length; i += 2) {
				System.clearProperty(settings[i]);
			}
		}
	}

	@Test
	public void ldapLoginsOverSeveralDnPatternsAndLocalUsers() throws Exception {
		// Two quoted DN patterns separated by a comma; carol exists only under people and dave
		// only under partners, so each login can only succeed if both patterns are used.
		String patterns = "'uid=%s,ou=people,dc=example,dc=com','uid=%s,ou=partners,dc=example,dc=com'";
		try (HostFixture host = host("ldap://localhost:" + directory.getListenPort(), patterns, "300")) {
			HostFixture.Logins outcomes = new HostFixture.Logins();
			host.module.getBean(LoginMonitor.class).registerListener(outcomes);
			// mapped roles the host knows, "unknown" dropped; "user" also from the account created locally
			assertEquals("user: carol\nroles: [admin, user]\n", host.get("/rest/page", "carol:carolpw").who());
			assertEquals("user: dave\nroles: [user]\n", host.get("/rest/page", "dave:davepw").who());
			assertEquals(401, host.get("/rest/page", "dave:wrong").status);
			// listed in security.ldap.localUsers: the server's own account
			assertEquals(200, host.get("/rest/page", "admin:admin").status);
			// The outcomes are recorded in login order, including the failed password.
			assertEquals(Arrays.asList("ok carol", "ok dave", "failed dave", "ok admin"), outcomes);

			// an interrupted login stops waiting for the binds and keeps the interrupt
			Thread.currentThread().interrupt();
			// The count staying at 4 shows that the interrupted attempt is not reported to the
			// login monitor.
			assertInterruptedLoginFails(host);
			assertEquals(4, outcomes.size());
		}
	}

	@SuppressWarnings("unchecked")
	private static void assertInterruptedLoginFails(HostFixture host) throws Exception {
		// The bean is called directly, without HTTP, so the authenticator sees the interrupt set
		// on the test thread. validate must throw TechnicalException and leave the flag set;
		// Thread.interrupted both checks the flag and clears it for later tests.
		Authenticator<Credentials> authenticator = (Authenticator<Credentials>) host.module.getBean("basicAuthenticator");
		try {
			authenticator.validate(new UsernamePasswordCredentials("carol", "carolpw", "test"), null);
			fail();
		} catch (TechnicalException e) {
			assertTrue(Thread.interrupted());
		}
	}

	@Test
	public void unreachableDirectoryIsRetriedThenRefused() throws Exception {
		int closedPort;
		// Binding port 0 and then closing the socket yields a port that is free but has no
		// listener, so the first login finds nothing there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The late directory is built for that port now but only listens once it is started below;
		// finally shuts it down either way.
		InMemoryDirectoryServer late = newDirectory(closedPort);
		try (HostFixture host = host("ldap://localhost:" + closedPort, "uid=%s,ou=people,dc=example,dc=com", "1000")) {
			long start = System.currentTimeMillis();
			// With retryWaitInMillis set to 1000, the refused login waits at least one full retry
			// period before the 401.
			assertEquals(401, host.get("/rest/page", "carol:carolpw").status);
			assertTrue(System.currentTimeMillis() - start >= 1000);

			// interrupted while waiting to retry: refused
			Thread.currentThread().interrupt();
			assertInterruptedLoginFails(host);

			// the directory comes up before the last retry (after 2 s), which is reported
			HostFixture.Logins outcomes = new HostFixture.Logins();
			host.module.getBean(LoginMonitor.class).registerListener(outcomes);
			ScheduledExecutorService starter = Executors.newSingleThreadScheduledExecutor();
			// The directory starts 1.5 s after scheduling, between the retry waits, so the pending
			// login succeeds on a later attempt; shutdown only stops new tasks, and the start
			// already scheduled still runs.
			starter.schedule(() -> {
				late.startListening();
				return null;
			}, 1500, TimeUnit.MILLISECONDS);
			starter.shutdown();
			assertEquals(200, host.get("/rest/page", "carol:carolpw").status);
			// Only the final success is recorded; the earlier attempts made before the directory
			// came up add no outcome.
			assertEquals(Arrays.asList("ok carol"), outcomes);
		} finally {
			late.shutDown(true);
		}
	}

	@Test
	public void unknownAuthenticatorStopsTheStart() {
		System.setProperty("security.authenticator", "NOPE");
		try {
			// Building the module fails with BeanCreationException, whose most specific cause
			// names the unknown authenticator in brackets.
			Host.loadModule();
			fail();
		} catch (BeanCreationException e) {
			assertEquals("Unknown authenticator: [NOPE]", e.getMostSpecificCause().getMessage());
		} finally {
			System.clearProperty("security.authenticator");
		}
	}
}
