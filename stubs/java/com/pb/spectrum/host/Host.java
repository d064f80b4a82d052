// Stand-in for the host: the server that loads the security module. It builds its own Spring
// context (entity caches, account store, security identities), loads the module's configuration
// as a child of it, stores the accounts of a file, and serves two web applications, each set up
// through the module's WebApplicationInitializerFactory.
//
// Settings (system properties): host.port (8080), host.accounts (stubs/accounts.txt, lines of
// name:password:role,role:enabled), host.roles (the roles the host knows: admin,user,integrator),
// host.unsecuredPatterns (web service paths registered as open to anyone: /rest/public/**),
// host.sessionCleanupSeconds (how often expired HTTP sessions are removed: 60), host.guardedRole
// (the role /rest/api/guarded asks for: admin).
package com.pb.spectrum.host;

import com.g1.dcg.server.security.AuthoritiesFactoryImpl;
import com.g1.dcg.server.security.LoginListener;
import com.g1.dcg.server.security.LoginMonitor;
import com.g1.dcg.server.security.UserAccount;
import com.g1.dcg.server.security.account.UserAccountService;
import com.g1.dcg.server.security.web.WebApplicationInitializerFactory;
import com.g1.dcg.server.security.web.WebAuthenticationManagerImpl;
import com.g1.dcg.server.security.web.session.CleanupEnabledSessionRepository;
import com.g1.dcg.server.security.web.token.TokenExpiredEvent;
import com.pb.spectrum.api.security.WebserviceAuthenticationConfiguration;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.SidMetadataService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.security.crypto.password.PasswordEncoder;

public class Host {

	public static final String MODULE_CONFIGURATION = "classpath:META-INF/security/security-context.xml";

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("host.port", 8080);
		ClassPathXmlApplicationContext module = loadModule();
		module.registerShutdownHook();
		storeAccounts(module, System.getProperty("host.accounts", "stubs/accounts.txt"));
		System.out.print("Accounts:\n" + listAccounts(module));
		module.getBean(LoginMonitor.class).registerListener(new LoginListener() {
			@Override
			public void loginSucceeded(String name) {
				System.out.println("Login succeeded: " + name);
			}

			@Override
			public void loginFailed(String name) {
				System.out.println("Login failed: " + name);
			}
		});
		CleanupEnabledSessionRepository<?> sessions = module.getBean("sessionRepository", CleanupEnabledSessionRepository.class);
		Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "session-cleanup");
			thread.setDaemon(true);
			return thread;
		}).scheduleWithFixedDelay(sessions::cleanupExpiredSessions, 0, Integer.getInteger("host.sessionCleanupSeconds", 60), TimeUnit.SECONDS);
		Server server = startServer(module, port);
		System.out.println("Serving http://localhost:" + port + "/rest, /ui and /stateless");
		server.join();
	}

	/**
	 * The host's context with its services, and the module's configuration as its child.
	 */
	public static ClassPathXmlApplicationContext loadModule() {
		// single sign-on: the stand-in identity provider's metadata, the service provider's files in target/
		setDefault("security.sso.identityProviderMetadata", "stubs/idp-metadata.xml");
		setDefault("security.sso.keystore", "target/sso-keystore.jks");
		setDefault("security.sso.serviceProviderMetadata", "target/sso-sp-metadata.xml");
		Set<String> roles = new HashSet<>(Arrays.asList(System.getProperty("host.roles", "admin,user,integrator").split(",")));
		GenericApplicationContext host = new GenericApplicationContext();
		host.registerBean("entityCacheFactory", InMemoryEntityCacheFactory.class);
		host.registerBean("userAccountLoader", InMemoryUserAccountLoader.class);
		host.registerBean("sidMetadataService", SidMetadataService.class, () -> new SettingsSidMetadataService(roles));
		host.addApplicationListener(new ApplicationListener<TokenExpiredEvent>() {
			@Override
			public void onApplicationEvent(TokenExpiredEvent event) {
				System.out.println("Token expired: session " + event.getSessionId());
			}
		});
		host.refresh();
		return new ClassPathXmlApplicationContext(new String[] { MODULE_CONFIGURATION }, host);
	}

	private static void setDefault(String setting, String value) {
		if (System.getProperty(setting) == null) {
			System.setProperty(setting, value);
		}
	}

	public static void storeAccounts(ClassPathXmlApplicationContext module, String file) throws Exception {
		UserAccountService accounts = module.getBean(UserAccountService.class);
		PasswordEncoder encoder = module.getBean(PasswordEncoder.class);
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String entry = line.trim();
			if (entry.isEmpty() || entry.startsWith("#")) {
				continue;
			}
			String[] fields = entry.split(":", -1);
			UserAccount account = new UserAccount();
			account.setName(fields[0]);
			account.setPassword(encoder.encode(fields[1]));
			account.setRoles(new HashSet<>(Arrays.asList(fields.length > 2 && !fields[2].isEmpty() ? fields[2].split(",") : new String[0])));
			account.setEnabled(fields.length < 4 || !"false".equalsIgnoreCase(fields[3]));
			accounts.createAccount(account);
		}
	}

	public static String listAccounts(ClassPathXmlApplicationContext module) {
		StringBuilder list = new StringBuilder();
		AuthoritiesFactoryImpl authorities = module.getBean(AuthoritiesFactoryImpl.class);
		for (UserAccount account : module.getBean(UserAccountService.class).listAccounts()) {
			list.append(account.getName()).append(account.isEnabled() ? "" : " (disabled)").append(' ')
					.append(authorities.create(account.getName())).append('\n');
		}
		return list.toString();
	}

	public static Server startServer(ClassPathXmlApplicationContext module, int port) throws Exception {
		WebAuthenticationManagerImpl manager = module.getBean(WebAuthenticationManagerImpl.class);
		WebserviceAuthenticationConfiguration unsecured = new WebserviceAuthenticationConfiguration();
		unsecured.setUnsecuredPatterns(Arrays.asList(System.getProperty("host.unsecuredPatterns", "/rest/public/**").split(",")));
		manager.register(unsecured);
		Server server = new Server(port);
		server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
			@Override
			public void lifeCycleStopping(LifeCycle event) {
				manager.unregister(unsecured);
			}
		});
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		ServletContextHandler rest = webApplication(module, "/rest");
		rest.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(ApiResource.class))), "/api/*");
		contexts.addHandler(rest);
		contexts.addHandler(webApplication(module, "/ui", "securedPatterns", "/secure/**", "unsecuredPatterns", "/public/**"));
		contexts.addHandler(webApplication(module, "/stateless", "session.persist", "false"));
		server.setHandler(contexts);
		server.start();
		return server;
	}

	private static ServletContextHandler webApplication(ClassPathXmlApplicationContext module, String path, String... initParameters) {
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath(path);
		for (int i = 0; i < initParameters.length; i += 2) {
			context.setInitParameter(initParameters[i], initParameters[i + 1]);
		}
		context.addServlet(new ServletHolder(new PageServlet(module)), "/*");
		context.addEventListener(new ServletContextListener() {
			@Override
			public void contextInitialized(ServletContextEvent event) {
				try {
					module.getBean(WebApplicationInitializerFactory.class).create(event.getServletContext()).onStartup(event.getServletContext());
				} catch (ServletException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		return context;
	}
}
