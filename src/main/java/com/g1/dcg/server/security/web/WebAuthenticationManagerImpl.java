/*
 * Decides which authentication client name handles each servlet request by matching it against
 * ordered lists of pattern-to-name mappings. Each context calls register at startup to build its
 * own secured and unsecured mappings from its init parameters. setAuthenticationRESTRequired,
 * setAuthenticationSOAPRequired and the public register and unregister keep a shared set of
 * webservice overrides. getClientName looks at the global mappings first, then the overrides for
 * webservice contexts, then the context's own list, and may switch the result to the SSO client
 * while it stores a SAML relay state in the HTTP session. It also picks the session repository for
 * each context, wrapping it when the context turns off persistence.
 */
package com.g1.dcg.server.security.web;

import com.g1.dcg.server.security.web.session.NonPersistingSessionRepository;
import com.g1.dcg.server.security.web.util.ContextAwareAntPathRequestMatcher;
import com.pb.spectrum.api.security.WebserviceAuthenticationConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;

public class WebAuthenticationManagerImpl implements WebAuthenticationManager {

	private static final String UNSECURED_PATTERNS_PARAM = "unsecuredPatterns";
	
	private static final String SECURED_PATTERNS_PARAM = "securedPatterns";
	
	private static final String DEFERRED_VALUE = "deferred";
	
	private static final String SESSION_PERSISTENCE_PROPERTY = "session.persist";
	
	public static final String SAML_RELAY_STATE_ATTRIBUTE = "samlRelayState";
	
	public static final String PREVIOUS_SAML_RELAY_STATE_ATTRIBUTE = "currentsamlRelayState";

	public static final String SSO_AUTH_NAME = "SSO_STS";
	
	/**
	 * isSsoClient tests whether the context path contains one of these fragments, not whether it
	 * equals one, so a context such as /managers-ui is also kept away from SSO.
	 */
	public static final String[] staticLinks = {
		"/managers",
		"/dcg" ,
		"/RepositoryService",
		"/common"		
	};
	
	/**
	 * Checked the same way as staticLinks: any context path containing one of these fragments is
	 * never sent to SSO.
	 */
	public static final String[] staticServiceUri = {
		"/rest",
		"/soap",
		"/services"		
	};
	
	public static final String RELAYSTATE = "relaystate";
	
	public static final String externalapp = "externalapp";
	
	private Set<String> webserviceContexts;
	
	private List<ClientNameMapping> globalClientMappings;
	
	/**
	 * Keyed by context path. Each list is searched in order, and register adds the secured
	 * mappings before the unsecured ones, so a request matching both gets the secured client name.
	 */
	private final Map<String, List<ClientNameMapping>> contextClientMappings = new HashMap<String, List<ClientNameMapping>>();
	
	/**
	 * A concurrent set because register, unregister and setOpenPaths can change the overrides
	 * while getClientName reads them.
	 */
	private final Set<ClientNameMapping> webserviceClientNameOverrides = ConcurrentHashMap.newKeySet();
	
	private String defaultClientName;

	private String webserviceClientName;

	private String unsecuredClientName;
	
	private String openClientName;
	
	private String ssoClientName;
	
	private boolean ssoAuthEnabled;
	
	private String authenticatorName;
	
	private SessionRepository<Session> sessionRepository;
	
	private static final String SSO_ENABLED_PATTERNS_PARAM = "nonssoPatterns";
	
	public void setSsoAuthEnabled(boolean ssoAuthEnabled) {
		this.ssoAuthEnabled = ssoAuthEnabled;
	}


	public void initialize() {
        // No action required at this time
    }
	
	public void setGlobalClientMappings(List<ClientNameMapping> mappings) {
		globalClientMappings = mappings;
	}

	public void setDefaultClientName(String name) {
		defaultClientName = name;
	}

	public void setUnsecuredClientName(String value) {
		unsecuredClientName = value;
	}

	public void setOpenClientName(String value) {
		openClientName = value;
	}
	
	public void setWebserviceClientName(String value) {
		webserviceClientName = value;
	}
	
	public void setWebserviceContexts(Set<String> contexts) {
		webserviceContexts = contexts;
	}
	
	public void setSessionRepository(SessionRepository<Session> repo) {
		sessionRepository = repo;
	}
	
	public void setSsoClientName(String name) {
		ssoClientName = name;
	}
	
	public void setAuthenticatorName(String authenticatorName) {
		this.authenticatorName = authenticatorName;
	}

	public void setAuthenticationRESTRequired(boolean authRequired) {
		// When no authentication is required, all REST paths are opened
		if (!authRequired) {
			setOpenPaths("/rest", "/**");
		}
	}

	public void setAuthenticationSOAPRequired(boolean authRequired) {
		// When no authentication is required, all SOAP paths are opened
		if (!authRequired) {
			setOpenPaths("/soap", "/**");
		}
	}
	
	private final List<String> nonSsoContextList=new ArrayList<>();
	
	@Override	
	public synchronized void register(ServletContext context) {
		String contextPath = context.getContextPath();
		// setWebserviceContexts must be called before any register call, because contains is
		// called on this set directly.
		boolean isWebserviceContext = webserviceContexts.contains(contextPath);
		
		// Get the secured and unsecured patterns for this context
		List<String> unsecuredPatterns = getParamValues(context, UNSECURED_PATTERNS_PARAM, null);
		List<String> securedPatterns = getParamValues(context, SECURED_PATTERNS_PARAM, unsecuredPatterns.isEmpty() ? "/**" : null);
		nonSsoContextList.addAll(getParamValues(context, SSO_ENABLED_PATTERNS_PARAM, null));
		
		List<ClientNameMapping> contextMappings = new ArrayList<ClientNameMapping>();
		
		// Build the secured patterns mappings to the client name to be used for this context
		for (String pattern : securedPatterns) {
			// A deferred entry adds no mapping for this context.
			if (!DEFERRED_VALUE.equals(pattern)) {
				contextMappings.add(new ClientNameMapping(new ContextAwareAntPathRequestMatcher(pattern),
						isWebserviceContext ? webserviceClientName : defaultClientName));
			}
		}
		
		// Build the unsecured patterns mappings to the client name to be used for this context
		if (unsecuredPatterns.size() > 0) {
			for (String pattern : unsecuredPatterns) {
				if (!DEFERRED_VALUE.equals(pattern)) {
					contextMappings.add(new ClientNameMapping(new ContextAwareAntPathRequestMatcher(pattern), unsecuredClientName));
				}
			}
		} else {
			// If unsecured patterns were not specified, the whole context is unsecured
			contextMappings.add(new ClientNameMapping(new ContextAwareAntPathRequestMatcher(contextPath + "/**"), unsecuredClientName));
		}
		
		// Save the client mapping resolvers for this context
		contextClientMappings.put(contextPath, contextMappings);
	}
	
	/**
	 * Overrides added here use unsecuredClientName, the same name unregister uses to build the
	 * mappings it removes.
	 */
	public synchronized void register(WebserviceAuthenticationConfiguration configuration) {
		// The default configuration is unsecured
		register(configuration, unsecuredClientName);
	}
	
	/**
	 * For each unsecured pattern, builds a mapping with unsecuredClientName and removes it from
	 * the override set. A null configuration removes nothing.
	 */
	public synchronized void unregister(WebserviceAuthenticationConfiguration configuration) {
		if (configuration != null) {
			for (String pattern : configuration.getUnsecuredPatterns()) {
				webserviceClientNameOverrides.remove(new ClientNameMapping(new ContextAwareAntPathRequestMatcher(pattern),
						unsecuredClientName));
			}
		}
	}

	@Override
	public String getClientName(HttpServletRequest httpRequest) {
		String clientName = null;
		String context = httpRequest.getServletContext().getContextPath();
		
		// Check global mappings first
		if (clientName == null) {
			// globalClientMappings is null until it is set. The helper then returns null and the
			// next step runs.
			clientName = getClientName(globalClientMappings, httpRequest);
		}
		
		// If this is a webservice, override with any webservice specific mappings
		if ((clientName == null) && webserviceContexts.contains(context)) {
			// Overrides are consulted only when the request's context path is listed in
			// webserviceContexts.
			clientName = getClientName(webserviceClientNameOverrides, httpRequest);
		}
		
		// Finally, use the mappings specific to this context/realm
		if (clientName == null) {
			// A context that never registered has no list here, so the result is null. isSsoClient
			// then returns false and the default client name is returned.
			clientName = getClientName(contextClientMappings.get(context), httpRequest);
			
			/**
			 * Performs check if the SSO is required or not
			 */
			boolean isSso = isSsoClient(clientName, context, httpRequest.getRequestURI());
			/**
			 * If SSO is enabled then persists the SAML relay state in session
			 */
			if (isSso) {
				clientName = ssoClientName;				
				// getSession() creates a session if none exists, so the SSO path always leaves a
				// session behind.
				String currentRelayParameter = (String) httpRequest.getSession().getAttribute(PREVIOUS_SAML_RELAY_STATE_ATTRIBUTE);
				String relayParameter = "";
				// When relaystate and externalapp are both non-empty and externalapp is y in any
				// case, the stored value is extapp=y followed by the relaystate value;
				// relaystate=/home gives extapp=y/home. Any other externalapp value leaves it
				// empty.
				if (!getExternalRelayParameter(httpRequest).equals("")) {
					if (httpRequest.getParameter(externalapp).equalsIgnoreCase("y")) {
						relayParameter = "extapp=" + 'y' + getExternalRelayParameter(httpRequest);
					}	
				} else {
					// Otherwise a request whose Accept header mentions html keeps its full request
					// URI as the relay state, and any other request uses the context path.
					relayParameter = unsecuredRequestUri(httpRequest) ? httpRequest.getRequestURI() : context;
				}
				// The attribute is written when it is absent or when the new value differs,
				// ignoring case, from the previous relay state. A null previous value always
				// counts as different.
				if (httpRequest.getSession().getAttribute(SAML_RELAY_STATE_ATTRIBUTE) == null || !relayParameter.equalsIgnoreCase(currentRelayParameter)) {
					httpRequest.getSession().setAttribute(SAML_RELAY_STATE_ATTRIBUTE, relayParameter);
				}
			}
		}
		
		// If all else fails, return the default
		return clientName != null ? clientName : defaultClientName;
	}

	/**
	 * Returns the relaystate parameter only when it and externalapp are both present and
	 * non-empty. Otherwise it returns an empty string, never null.
	 */
	private String getExternalRelayParameter(HttpServletRequest httpRequest) {
		String relayParameter = "";
		if ((httpRequest.getParameter(RELAYSTATE) != null) && (httpRequest.getParameter(externalapp) != null)
				&& !StringUtils.isEmpty(httpRequest.getParameter(RELAYSTATE)) && !StringUtils.isEmpty(httpRequest.getParameter(externalapp))) {
			relayParameter = (httpRequest.getParameter(RELAYSTATE)) != null ? httpRequest.getParameter(RELAYSTATE) : "";
		}
		return relayParameter;
	}
	
	/**
	 * Only the Accept header is read, and a missing header counts as not html.
	 */
	private boolean unsecuredRequestUri(HttpServletRequest request) {		
		if (request.getHeader("Accept") != null && request.getHeader("Accept").contains("html"))
			return true;
		return false;
	}
	
	/**
	 * SSO applies only when all of these hold: the context is not excluded (by nonssoPatterns,
	 * webserviceContexts or the static fragments), it is not the root context "", a non-default
	 * client name was already resolved, and SSO is enabled with authenticatorName SSO_STS.
	 */
	private boolean isSsoClient(String clientName, String context, String requestUrl) {
		boolean nonSSO =  nonSsoContextList.contains(context + "/**") || webserviceContexts.contains(context) 
				|| Arrays.stream(staticLinks).anyMatch(context::contains)
				|| Arrays.stream(staticServiceUri).anyMatch(context::contains);
		if (!nonSSO && !"".equals(context) && (clientName != null) && !defaultClientName.equals(clientName)
				&& ssoAuthEnabled && SSO_AUTH_NAME.equals(authenticatorName)) {
			return true;
		}
		return false;
	}



	@Override
	public SessionRepository<Session> getSessionRepository(ServletContext context) {
		SessionRepository<Session> repo = sessionRepository;
		// A missing or empty session.persist parameter counts as true. Any other value that
		// Boolean.valueOf does not read as true wraps the shared repository, with a new wrapper on
		// each call.
		if (!Boolean.valueOf(getParamValue(context, SESSION_PERSISTENCE_PROPERTY, "true"))) {
			repo = new NonPersistingSessionRepository(repo);
		}
		return repo;
	}
	
	/**
	 * Splits on commas, trims each entry, skips blank ones and adds a leading slash when missing.
	 * For example, prefix /rest with paths "a, /b,," gives /rest/a and /rest/b, both registered
	 * for openClientName.
	 */
	private void setOpenPaths(String prefix, String paths) {
		if (paths != null) {
			String[] pathEntries = paths.split("[,]");
			List<String> unsecuredPaths = new ArrayList<String>();
			for (String path : pathEntries) {
				path = path.trim();
				if (path.length() > 0) {
					String fullPath = prefix + (path.startsWith("/") ? path : "/" + path);
					unsecuredPaths.add(fullPath);
				}
			}
			if (unsecuredPaths.size() > 0) {
				WebserviceAuthenticationConfiguration config = new WebserviceAuthenticationConfiguration();
				config.setUnsecuredPatterns(unsecuredPaths);
				register(config, openClientName);
			}
		}
	}
	
	/**
	 * Adds one override for each unsecured pattern under the given client name. Nothing is added
	 * for a null configuration.
	 */
	private void register(WebserviceAuthenticationConfiguration configuration, String clientName) {
		if (configuration != null) {
			for (String pattern : configuration.getUnsecuredPatterns()) {
				webserviceClientNameOverrides.add(new ClientNameMapping(new ContextAwareAntPathRequestMatcher(pattern), clientName));
			}
		}
	}
	
	private String getParamValue(ServletContext servletContext, String paramName, String defaultValue) {
		String value = servletContext.getInitParameter(paramName);
		// An empty value is treated the same as a missing one.
		return (value != null) && (value.length() > 0) ? value : defaultValue;
	}
	
	/**
	 * Each comma-separated value gets the context path in front of it, except the literal
	 * deferred. Values are not trimmed, so "/a, /b" in /ctx gives /ctx/a and "/ctx /b". An empty
	 * parameter gives a single pattern equal to the context path. The default is used only when
	 * the parameter is absent.
	 */
	private List<String> getParamValues(ServletContext servletContext, String paramName, String defaultValue) {
		List<String> patterns = new ArrayList<String>();
		String patternString = servletContext.getInitParameter(paramName);
		if (patternString != null) {
			for (String pattern : patternString.split("[,]")) {
				if (DEFERRED_VALUE.equals(pattern)) {
					patterns.add(DEFERRED_VALUE);
				} else {
					patterns.add(servletContext.getContextPath() + pattern);
				}
			}
		} else if (defaultValue != null) {
			patterns.add(defaultValue);
		}
		return patterns;
	}
	
	/**
	 * Returns the name of the first mapping, in iteration order, that matches the request,
	 * skipping mappings named deferred. It returns null when no mapping matches or when mappings
	 * is null.
	 */
	private String getClientName(Collection<ClientNameMapping> mappings, HttpServletRequest httpRequest) {
		String clientName = null;
		if (mappings != null) {
			for (ClientNameMapping mapping : mappings) {
				if (!DEFERRED_VALUE.equals(mapping.getName())) {
					if (mapping.matches(httpRequest)) {
						clientName = mapping.getName();
						break;
					}
				}
			}
		}
		return clientName;
	}

}
