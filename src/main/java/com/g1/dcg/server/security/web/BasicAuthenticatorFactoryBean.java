/*
 * Spring factory bean that exposes one pac4j authenticator, chosen by name from a configured map.
 * initialize must run after both setters and before getObject, because getObject only returns the
 * field that initialize fills. The bean also forwards initialize and destroy to an authenticator
 * that implements Initializable.
 */
package com.g1.dcg.server.security.web;

import java.util.HashMap;
import java.util.Map;

import org.pac4j.core.credentials.authenticator.Authenticator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

public class BasicAuthenticatorFactoryBean implements FactoryBean<Authenticator> {

	private static final Logger logger = LoggerFactory.getLogger(BasicAuthenticatorFactoryBean.class);
	
	private Map<String, Authenticator> authenticators;
	private String authenticatorName;
	private Authenticator authenticator;
	
	public void setAuthenticators(Map<String, Authenticator> authenticators) {
		// The entries are copied into a new HashMap; a null argument leaves the map empty, so
		// initialize then fails with an unknown-authenticator error.
		this.authenticators = new HashMap<>();
		if(authenticators != null) {
			this.authenticators.putAll(authenticators);
		}
	}
	
	/**
	 * Sets the name under which the authenticator to use is found in the configured authenticators.
	 * @param name the key of the authenticator to use.
	 */
	public void setAuthenticatorName(String name) {
		authenticatorName = name;
	}
	
	public void initialize() {
		// Once an authenticator has been resolved, later calls do nothing, so the delegate's own
		// initialize runs only once.
		if(authenticator == null) {
			authenticator = authenticators.get(authenticatorName);
			if(authenticator == null) {
				throw new IllegalArgumentException("Unknown authenticator: [" + authenticatorName + "]");
			}
			logger.debug("Basic Authenticator: " + authenticator);
			if(authenticator instanceof Initializable) {
				((Initializable)authenticator).initialize();
			}
		}
	}
	
	public void destroy() {
		if(authenticator != null && authenticator instanceof Initializable) {
			((Initializable)authenticator).destroy();
		}
	}
	
	@Override
	public Authenticator getObject() throws Exception {
		return authenticator;
	}

	@Override
	public Class<?> getObjectType() {
		return Authenticator.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
