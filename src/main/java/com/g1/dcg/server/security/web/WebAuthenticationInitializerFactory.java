package com.g1.dcg.server.security.web;

import com.g1.dcg.server.security.web.filters.AuthenticationCookieFilter;
import com.g1.dcg.server.security.web.filters.ClientNameFilter;
import com.g1.dcg.server.security.web.filters.IconCacheFilter;
import com.g1.dcg.server.security.web.filters.LoggingFilter;
import com.g1.dcg.server.security.web.filters.OverwritingCacheControlHeadersWriter;
import com.g1.dcg.server.security.web.filters.SecurityContextPersistenceFilter;
import com.g1.dcg.server.security.web.filters.SingletonHeaderFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.pac4j.core.client.Clients;
import org.pac4j.core.client.finder.ClientFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.firewall.DefaultHttpFirewall;
import org.springframework.security.web.header.HeaderWriter;
import org.springframework.security.web.header.HeaderWriterFilter;
import org.springframework.security.web.header.writers.ContentSecurityPolicyHeaderWriter;
import org.springframework.security.web.header.writers.FeaturePolicyHeaderWriter;
import org.springframework.security.web.header.writers.HstsHeaderWriter;
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter;
import org.springframework.security.web.header.writers.XContentTypeOptionsHeaderWriter;
import org.springframework.security.web.header.writers.XXssProtectionHeaderWriter;
import org.springframework.security.web.header.writers.frameoptions.XFrameOptionsHeaderWriter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;
import org.springframework.session.web.http.CookieHttpSessionIdResolver;
import org.springframework.session.web.http.DefaultCookieSerializer;
import org.springframework.session.web.http.SessionRepositoryFilter;
import org.springframework.web.WebApplicationInitializer;

public class WebAuthenticationInitializerFactory implements WebApplicationInitializerFactory {
	private static final Logger logger = LoggerFactory.getLogger(WebAuthenticationInitializer.class);
	/**
	 * One header value built from four directives: default, style, script and image sources, each
	 * allowing the page's own origin plus the listed hosts.
	 */
	private static final String CONTENTSECURITY_POLICY_DIRECTIVES = "default-src 'self' https://*.virtualearth.net " + "https://api.precisely.com" + "; style-src 'self' 'unsafe-inline' 'unsafe-eval'; script-src 'self' https://*.virtualearth.net " + "https://api.precisely.com" + " 'unsafe-inline' 'unsafe-eval'; img-src 'self' https://*.virtualearth.net " + "https://api.precisely.com" + " data: blob:;";
	private static final String FEATURE_POLICY_DIRECTIVES = "microphone 'none'; geolocation 'none' ; camera 'none'";

	/**
	 * Authenticator value that makes the session cookie readable by scripts and gives it a max
	 * age.
	 */
	private static final String SSO_STS = "SSO_STS";

	private Filter authenticationFilter;
	private Filter callbackFilter;
	private Clients clients;
	private ClientFinder clientFinder;
	private ClientNameFilter clientNameFilter;
	private boolean cacheControlHeaders;
	private WebAuthenticationManager webserviceAuthenticationManager;
	/**
	 * Must be non-null at startup, because equals is called on it directly.
	 */
	private String authenticator;
	/**
	 * Passed to the cookie serializer as its max age, which Spring Session treats as seconds; used
	 * only in SSO_STS mode.
	 */
	private int maxAuthLife;
	/**
	 * Context paths that receive the extra callback chain; must be non-null at startup.
	 */
	private Set<String> callbackContexts;
	private Set<String> singletonHeaders;

	public void setAuthenticationFilter(Filter filter) {
		this.authenticationFilter = filter;
	}

	public void setCallbackFilter(Filter filter) {
		this.callbackFilter = filter;
	}

	public void setClients(Clients clients) {
		this.clients = clients;
	}

	public void setClientFinder(ClientFinder clientFinder) {
		this.clientFinder = clientFinder;
	}

	public void setClientNameFilter(ClientNameFilter filter) {
		this.clientNameFilter = filter;
	}

	public void setCallbackContexts(Set<String> contexts) {
		this.callbackContexts = contexts;
	}

	public void setCacheControlHeaders(boolean cacheControlHeaders) {
		this.cacheControlHeaders = cacheControlHeaders;
	}

	public void setWebserviceAuthenticationManager(WebAuthenticationManager mgr) {
		this.webserviceAuthenticationManager = mgr;
	}

	public void setSingletonHeaders(Set<String> values) {
		this.singletonHeaders = values;
	}

	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	public void setMaxAuthLife(int maxAuthLife) {
		this.maxAuthLife = maxAuthLife;
	}

	@Override
	public WebApplicationInitializer create(ServletContext servletContext) {
		// The argument is not used here; onStartup receives the context it configures.
		return new WebAuthenticationInitializer();
	}

	/**
	 * As a non-static inner class it reads the factory's fields at onStartup time, so setter calls
	 * made after create but before startup still take effect.
	 */
	private class WebAuthenticationInitializer implements WebApplicationInitializer {
		@Override
		public void onStartup(ServletContext servletContext) throws ServletException {
			try {
				logger.debug("Starting for {}", servletContext.getContextPath());

				/* Servlet 3+ Configuration */
				webserviceAuthenticationManager.register(servletContext);
				SessionRepository repo = webserviceAuthenticationManager.getSessionRepository(servletContext);

				SessionRepositoryFilter<Session> sessionRepositoryFilter = new SessionRepositoryFilter<>(repo);
				CookieHttpSessionIdResolver sessionIdResolver = new CookieHttpSessionIdResolver();
				DefaultCookieSerializer cookieSerializer = new DefaultCookieSerializer();
				cookieSerializer.setCookiePath("/");
				// The session id is written into the cookie as-is instead of Base64-encoded.
				cookieSerializer.setUseBase64Encoding(false);
				/* If Single Sign-On, change our cookie to be readable by JavaScript */
				if (authenticator.equals(SSO_STS)) {
					// Without HttpOnly, page scripts can read the cookie, and the max age keeps it
					// past the browser session.
					cookieSerializer.setUseHttpOnlyCookie(false);
					cookieSerializer.setCookieMaxAge(maxAuthLife);
				}
				sessionIdResolver.setCookieSerializer(cookieSerializer);
				sessionRepositoryFilter.setHttpSessionIdResolver(sessionIdResolver);

				FilterRegistration.Dynamic sessionRepositoryFilterReg = servletContext.addFilter("sessionRepoFilter", sessionRepositoryFilter);
				// Null dispatcher types means REQUEST dispatches only. A false isMatchAfter places
				// this mapping before ones already declared, so later filters see the
				// session-wrapped request.
				sessionRepositoryFilterReg.addMappingForUrlPatterns(null, false, "/*");
				sessionRepositoryFilterReg.setAsyncSupported(false);

				/* Filter for singleton headers */
				SingletonHeaderFilter singletonHeaderFilter = new SingletonHeaderFilter();
				singletonHeaderFilter.setSingletonHeaders(singletonHeaders);

				FilterRegistration.Dynamic singletonHeaderFilterReg = servletContext.addFilter("singletonHeaderFilter", singletonHeaderFilter);
				// True appends the mapping after earlier ones, so registration order here fixes
				// the order among these filters.
				singletonHeaderFilterReg.addMappingForUrlPatterns(null, true, "/*");
				singletonHeaderFilterReg.setAsyncSupported(true);

				/* Authentication cookie filter */
				AuthenticationCookieFilter authCookieFilter = new AuthenticationCookieFilter();
				FilterRegistration.Dynamic authCookieFilterReg = servletContext.addFilter("authCookieFilter", authCookieFilter);
				authCookieFilterReg.addMappingForUrlPatterns(null, true, "/*");
				authCookieFilterReg.setAsyncSupported(true);

				FilterRegistration.Dynamic clientNameFilterReg = servletContext.addFilter("clientNameFilter", clientNameFilter);
				clientNameFilterReg.addMappingForUrlPatterns(null, true, "/*");
				clientNameFilterReg.setAsyncSupported(true);

				/*--------------------*/
				/* Header Writer Filter Config */
				/*--------------------*/
				List<HeaderWriter> writers = new ArrayList<>();
				/* Cache-Control Headers (optional) */
				if (cacheControlHeaders) {
					// Added first, so its Cache-Control headers are written before the other
					// security headers.
					writers.add(new OverwritingCacheControlHeadersWriter());
				}

				/* Content Security Policy Headers
				 * Allows content from our own host, https://*.virtualearth.net and
				 * https://api.precisely.com */
				ContentSecurityPolicyHeaderWriter contentSecurityPolicyHeaderWriter = new ContentSecurityPolicyHeaderWriter();
				contentSecurityPolicyHeaderWriter.setPolicyDirectives(CONTENTSECURITY_POLICY_DIRECTIVES);
				writers.add(contentSecurityPolicyHeaderWriter);

				/* Feature-Policy Headers: turns off microphone, geolocation and camera */
				writers.add(new FeaturePolicyHeaderWriter(FEATURE_POLICY_DIRECTIVES));

				/* Referrer Policy Headers */
				writers.add(new ReferrerPolicyHeaderWriter(ReferrerPolicyHeaderWriter.ReferrerPolicy.STRICT_ORIGIN_WHEN_CROSS_ORIGIN));

				/* HTTP Strict Transport Security (HSTS) Headers */
				writers.add(new HstsHeaderWriter());

				/* X-Frame-Options Headers: the pages may not be framed (prevent clickjacking) */
				writers.add(new XFrameOptionsHeaderWriter(XFrameOptionsHeaderWriter.XFrameOptionsMode.DENY));

				writers.add(new XContentTypeOptionsHeaderWriter());

				/* X-XSS-Protection Headers: disabled */
				XXssProtectionHeaderWriter xXssProtectionHeaderWriter = new XXssProtectionHeaderWriter();
				xXssProtectionHeaderWriter.setEnabled(false);
				writers.add(xXssProtectionHeaderWriter);

				// The filter applies the writers in list order to every response it handles.
				HeaderWriterFilter headerWriterFilter = new HeaderWriterFilter(writers);
				headerWriterFilter.setServletContext(servletContext);

				/* Configure the security filter chain */
				SecurityContextPersistenceFilter authPersistenceFilter = new SecurityContextPersistenceFilter();
				// The same persistence filter instance is shared by the default and callback
				// chains.
				authPersistenceFilter.setClients(clients);
				authPersistenceFilter.setClientFinder(clientFinder);

				/* Add default chain */
				List<Filter> defaultFilters = new ArrayList<>();
				defaultFilters.add(new LoggingFilter("Secured"));
				defaultFilters.add(authPersistenceFilter);
				// Chain order is logging, context restore, response headers, then authentication.
				defaultFilters.add(headerWriterFilter);
				defaultFilters.add(authenticationFilter);
				DefaultSecurityFilterChain chain = new DefaultSecurityFilterChain(new AntPathRequestMatcher("/**"), defaultFilters);

				/* Populate handler chains to be consulted with, with most specific first..
				 * if no match, then will forward to chain below */
				List<SecurityFilterChain> chains = new ArrayList<>();
				// Exact match on the context path: with "/app" in the set and a context path of
				// "/app", requests to "/callback" take this chain; any other context never gets
				// it. This chain has no header writer and no authentication filter.
				if (callbackContexts.contains(servletContext.getContextPath())) {
					/* Handle callbacks */
					List<Filter> callbackFilters = new ArrayList<>();
					callbackFilters.add(new LoggingFilter("Callback"));
					callbackFilters.add(authPersistenceFilter);
					callbackFilters.add(callbackFilter);
					// FilterChainProxy uses the first chain whose matcher fits, so this chain must
					// come before the catch-all.
					chains.add(new DefaultSecurityFilterChain(new AntPathRequestMatcher("/callback"), callbackFilters));
				}
				/* Add default chain to fallback on */
				chains.add(chain);

				FilterChainProxy filterChainProxy = new FilterChainProxy(chains);

				/* Allow URL-encoded slashes */
				DefaultHttpFirewall firewall = new DefaultHttpFirewall();
				// Without this, the firewall rejects request paths that contain an encoded slash.
				firewall.setAllowUrlEncodedSlash(true);
				filterChainProxy.setFirewall(firewall);

				FilterRegistration.Dynamic springSecurityFilterChain = servletContext.addFilter("springSecurityFilterChain", filterChainProxy);
				// Mapped after the filters above, so the session, singleton-header,
				// authentication-cookie and client-name filters run before the security chains.
				springSecurityFilterChain.addMappingForUrlPatterns(null, true, "/*");
				springSecurityFilterChain.setAsyncSupported(true);

				/* Icon cache filter */
				FilterRegistration.Dynamic iconCacheFilterReg = servletContext.addFilter("iconCacheFilter", new IconCacheFilter());
				iconCacheFilterReg.addMappingForUrlPatterns(null, true, "/*");
				iconCacheFilterReg.setAsyncSupported(true);

				logger.debug("Started");
			} catch (RuntimeException e) {
				// Logged and then rethrown so context startup still fails; a ServletException is
				// not caught here.
				logger.error("Error registering web context", e);
				throw e;
			}
		}
	}
}
