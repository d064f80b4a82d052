package com.g1.dcg.server.security.web.clients;

import org.pac4j.core.matching.Matcher;

/**
 * One entry of a ChainedClient: when enabled and its strategy matches the request, the client of
 * the given name handles it.
 */
public class ChainedClientEntry {

	private boolean enabled = true;
	private Matcher strategy;
	private String clientName;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Matcher getStrategy() {
		return strategy;
	}

	public void setStrategy(Matcher strategy) {
		this.strategy = strategy;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
}
