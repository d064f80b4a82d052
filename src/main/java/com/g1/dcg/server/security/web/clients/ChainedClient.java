package com.g1.dcg.server.security.web.clients;

import com.g1.dcg.server.security.web.util.AuthenticateHeaderUtil;

import java.util.List;

import org.pac4j.core.client.BaseClient;
import org.pac4j.core.client.Client;
import org.pac4j.core.client.Clients;
import org.pac4j.core.client.DirectClient;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.core.credentials.extractor.CredentialsExtractor;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.core.exception.TechnicalException;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.profile.creator.ProfileCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;

/**
 * <p>This class allows for multiple clients. It will choose the first appropriate client based
 * on the order in the configuration list (the 'entries' property). The credential will be extracted
 * from the request using the client, then authenticated using the client, and then finally the
 * user profile will be retrieved using the client.</p>
 * 
 * <p>Each client in the configuration list has a client name and a client strategy. If the entry is enabled
 * and the strategy matches, the client name will be used for processing the request (i.e. extract credential,
 * authenticate credential, and create user profile).</p>
 * 
 * <p>The client must be registered with the Clients instance so that it can be looked up.</p>
 */
public class ChainedClient extends DirectClient<Credentials, CommonProfile> {

	private static final Logger logger = LoggerFactory.getLogger(ChainedClient.class);
	
	private static final String CHAINED_CLIENT_NAME = "chained.client.name";
	
    private Clients clients;
	
	private List<ChainedClientEntry> entries;
	
	private boolean basicAuthEnabled;
	
	private CredentialsExtractor<Credentials> credentialsExtractor;

	public void setClients(Clients clients) {
		this.clients = clients;
	}

	public void setEntries(List<ChainedClientEntry> entries) {
		this.entries = entries;
	}
	
	public void setBasicAuthEnabled(boolean value) {
		basicAuthEnabled = value;
	}

	public void initialize() {
        setProfileCreator(new ChainedProfileCreator());
        setCredentialsExtractor(credentialsExtractor = new ChainedCredentialsExtractor());
        setAuthenticator(new ChainedAuthenticator());
	}

	@Override
	protected void clientInit(WebContext context) {
		/* No action required */
	}
	
	@Override
    protected Credentials retrieveCredentials(final WebContext context) throws HttpAction {
        try {
            return credentialsExtractor.extract(context);
        } catch (CredentialsException e) {
            logger.info("Failed to retrieve or validate credentials: {}", e.getMessage());
            logger.debug("Failed to retrieve or validate credentials", e);
            return null;
        }
	}
	
	private BaseClient getClient(WebContext context) throws HttpAction {
		String clientName = (String) context.getRequestAttribute(CHAINED_CLIENT_NAME);
		if (clientName == null) {
			ChainedClientEntry entry = getEntry(context);
			if (entry == null) {
				throw new TechnicalException("Unable to determine client");
			}
			clientName = entry.getClientName();
		}
		BaseClient client = (BaseClient) clients.findClient(clientName);
		if (client == null) {
			throw new TechnicalException("Unable to find client with name " + clientName);
		}
		return client;
	}
	
	private ChainedClientEntry getEntry(WebContext context) throws HttpAction {
        ChainedClientEntry entry = null;
        for (ChainedClientEntry currentEntry : entries) {
            if (currentEntry.isEnabled() && currentEntry.getStrategy().matches(context)) {
                entry = currentEntry;
                break;
            }
        }
        return entry;
	}
	
	private class ChainedAuthenticator implements Authenticator<Credentials> {
		@Override
		public void validate(Credentials credentials, WebContext context) throws HttpAction, CredentialsException {
			BaseClient client = getClient(context);
			client.getAuthenticator().validate(credentials, context);
		}
	}
	
	private class ChainedCredentialsExtractor implements CredentialsExtractor<Credentials> {
		@Override
		public Credentials extract(WebContext context) throws HttpAction, CredentialsException {
			try {
				Client client = getClient(context);
				return client.getCredentials(context);
			} catch (TechnicalException e) {
				AuthenticateHeaderUtil.add(context, (basicAuthEnabled ? "Basic realm=\"spectrum\"," : "") + "Bearer realm=\"spectrum\"");
				throw HttpAction.unauthorized("Bad Credentials", context, null);
			} catch (DisabledException | BadCredentialsException e) {
				throw HttpAction.unauthorized("Bad Credentials", context, null);
			} catch (Exception e) {
				logger.debug("InvalidCredentials", e);
				throw HttpAction.unauthorized("Bad Credentials", context, null);
			}
		}
	}

	private class ChainedProfileCreator implements ProfileCreator<Credentials, CommonProfile> {
		@Override
		public CommonProfile create(Credentials credentials, WebContext context) throws HttpAction {
			Client client = getClient(context);
			return client.getUserProfile(credentials, context);
		}
	}
}
