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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;

/**
 * Jobs 5 to 7: the authenticator chosen by name, LDAP logins with role mapping over one or several
 * DN patterns, and the listed users sent to the server's own accounts.
 */
public class LdapLoginTest {

	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: ou=partners,dc=example,dc=com", "objectClass: organizationalUnit", "ou: partners");
		directory.add("dn: uid=carol,ou=people,dc=example,dc=com", "objectClass: person", "uid: carol", "userPassword: carolpw",
				"description: admins", "description: staff, unknown");
		directory.add("dn: uid=dave,ou=partners,dc=example,dc=com", "objectClass: person", "uid: dave", "userPassword: davepw");
		directory.startListening();
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
	}

	private static HostFixture host(String url, String dnFormat) throws Exception {
		String[] settings = { "security.authenticator", "LDAP", "security.createNonExistingUser", "true", "security.ldap.url", url,
				"security.ldap.dnFormat", dnFormat, "security.ldap.rolesAttribute", "description",
				"security.ldap.roleMappings", "admins=admin;staff=user;nobody=integrator", "security.ldap.retryWaitInMillis", "300" };
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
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
		String patterns = "'uid=%s,ou=people,dc=example,dc=com','uid=%s,ou=partners,dc=example,dc=com'";
		try (HostFixture host = host("ldap://localhost:" + directory.getListenPort(), patterns)) {
			HostFixture.Logins outcomes = new HostFixture.Logins();
			host.module.getBean(LoginMonitor.class).registerListener(outcomes);
			// mapped roles the host knows, "unknown" dropped; "user" also from the account created locally
			assertEquals("user: carol\nroles: [admin, user]\n", host.get("/rest/page", "carol:carolpw").who());
			assertEquals("user: dave\nroles: [user]\n", host.get("/rest/page", "dave:davepw").who());
			assertEquals(401, host.get("/rest/page", "dave:wrong").status);
			// listed in security.ldap.localUsers: the server's own account
			assertEquals(200, host.get("/rest/page", "admin:admin").status);
			assertEquals(Arrays.asList("ok carol", "ok dave", "failed dave", "ok admin"), outcomes);
		}
	}

	@Test
	public void unreachableDirectoryIsRetriedThenRefused() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try (HostFixture host = host("ldap://localhost:" + closedPort, "uid=%s,ou=people,dc=example,dc=com")) {
			long start = System.currentTimeMillis();
			assertEquals(401, host.get("/rest/page", "carol:carolpw").status);
			assertTrue(System.currentTimeMillis() - start >= 300);
		}
	}

	@Test
	public void unknownAuthenticatorStopsTheStart() {
		System.setProperty("security.authenticator", "NOPE");
		try {
			Host.loadModule();
			fail();
		} catch (BeanCreationException e) {
			assertEquals("Unknown authenticator: [NOPE]", e.getMostSpecificCause().getMessage());
		} finally {
			System.clearProperty("security.authenticator");
		}
	}
}
