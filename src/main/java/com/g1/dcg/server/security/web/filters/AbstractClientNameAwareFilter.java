/*
 * Resolves the pac4j client for a request on behalf of subclasses of AbstractSecurityFilter. The
 * injected Clients and ClientFinder are handed to the finder together with the web context, and
 * the first client it returns is used. Both setters must be called before getClient runs.
 */
package com.g1.dcg.server.security.web.filters;

import org.pac4j.core.client.Client;
import org.pac4j.core.client.Clients;
import org.pac4j.core.client.finder.ClientFinder;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.exception.TechnicalException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class resolves the client for a request through the configured client finder.
 */
public abstract class AbstractClientNameAwareFilter extends AbstractSecurityFilter {

    private static final Logger logger = LoggerFactory.getLogger(AbstractClientNameAwareFilter.class);

    private Clients clients;
    private ClientFinder clientFinder;

    public void setClients(final Clients clients) {
        this.clients = clients;
    }

    public void setClientFinder(ClientFinder clientFinder) {
        this.clientFinder = clientFinder;
    }
    /**
     * The finder is given an empty client-names string, so the choice rests only on what the
     * finder reads from the context; a null client ends in a TechnicalException.
     */
    protected Client getClient(final WebContext context) {
        // find client
        final Client client = clientFinder.find(clients, context, "").stream().findFirst().get();
        logger.debug("client: {}", client);
        if (client == null) {
            throw new TechnicalException("No client name found");
        }
        return client;
    }

}
