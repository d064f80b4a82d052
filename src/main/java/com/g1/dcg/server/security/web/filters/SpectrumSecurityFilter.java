package com.g1.dcg.server.security.web.filters;

import org.pac4j.core.client.finder.ClientFinder;
import org.pac4j.core.context.J2EContext;
import org.pac4j.core.engine.DefaultSecurityLogic;
import org.pac4j.springframework.security.web.SecurityFilter;

// extends the SecurityFilter in order to set a custom ClientFinder on its security logic
public class SpectrumSecurityFilter extends SecurityFilter {

    private ClientFinder clientFinder;

    public void setClientFinder(ClientFinder clientFinder) {
        this.clientFinder = clientFinder;
    }

    /**
     * Call this after setClientFinder and before any request is handled; calling it earlier passes
     * null to the security logic.
     */
    public void initialize() {
        ((DefaultSecurityLogic<Object, J2EContext>) getSecurityLogic()).setClientFinder(clientFinder);
    }
}
