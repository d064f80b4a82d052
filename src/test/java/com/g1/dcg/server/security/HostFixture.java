/*
 * Loads the module's Spring context, stores the accounts from a classpath file into it, and serves
 * it through an embedded Jetty server. get sends plain HttpURLConnection requests to that server.
 * Accounts are stored before the server starts taking requests. close stops the server before
 * closing the context its filters use.
 */
package com.g1.dcg.server.security;

import com.pb.spectrum.host.Host;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The module as the host stand-in loads and serves it, on a free port, with the accounts of
 * stubs/accounts.txt.
 */
public class HostFixture implements AutoCloseable {

	public final ClassPathXmlApplicationContext module;
	private final Server server;

	public HostFixture() throws Exception {
		module = Host.loadModule();
		Host.storeAccounts(module, "stubs/accounts.txt");
		// Port 0 lets the operating system pick a free port, and url reads the real port back from
		// the first connector.
		server = Host.startServer(module, 0);
	}

	/**
	 * Records login outcomes as "ok name" / "failed name".
	 */
	public static class Logins extends ArrayList<String> implements LoginListener {
		private static final long serialVersionUID = 1L;

		@Override
		public void loginSucceeded(String name) {
			add("ok " + name);
		}

		@Override
		public void loginFailed(String name) {
			add("failed " + name);
		}
	}

	public static class Answer {
		public int status;
		public String body;
		public HttpURLConnection connection;

		/**
		 * The body without the page's session line.
		 */
		public String who() {
			// The number in that line varies with how many requests the session has seen.
			return body.replaceAll("requests in this session: \\d+\n", "");
		}

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	public URL url(String path) throws IOException {
		return new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
	}

	/**
	 * GET of a path with optional user:password and request headers (name, value, ...).
	 */
	public Answer get(String path, String credentials, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url(path).openConnection();
		// Redirects are not followed, so a test sees the status the module itself answered.
		connection.setInstanceFollowRedirects(false);
		if (credentials != null) {
			// Encodes "user:password" as UTF-8 and then Base64. Null credentials send no
			// Authorization header at all.
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		// Headers come as name/value pairs, and an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		Answer answer = new Answer();
		answer.connection = connection;
		answer.status = connection.getResponseCode();
		// getInputStream throws for a status of 400 or above, so the error stream is read instead.
		InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			// The \A delimiter makes the whole stream a single token. An empty body yields no
			// token, which gives the empty string.
			answer.body = scanner.hasNext() ? scanner.next() : "";
		}
		return answer;
	}

	@Override
	public void close() throws Exception {
		server.stop();
		module.close();
	}
}
