package com.g1.dcg.server.security.web.clients;

import java.util.Arrays;
import java.util.List;

import org.pac4j.core.client.Client;
import org.pac4j.core.client.Clients;
import org.pac4j.core.client.finder.ClientFinder;
import org.pac4j.core.context.WebContext;

/**
 * This class provides a ClientFinder implementation that resolves the client
 * from the request attribute named by the client name parameter.
 *
 */
public class WebContextClientFinder implements ClientFinder {

    public List<Client> find(Clients clients, WebContext context, String clientNames) {
        // The clientNames argument is ignored; the name is read from the request attribute keyed
        // by the client name parameter, which must be set earlier in the chain, e.g. by
        // ClientNameFilter under the same name.
        String clientName = (String)context.getRequestAttribute(clients.getClientNameParameter());
        return Arrays.asList(clients.findClient(clientName));
    }
}
