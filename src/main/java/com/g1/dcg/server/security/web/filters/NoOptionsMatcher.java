/*
 * Pac4j matcher that skips HTTP OPTIONS requests, compared without regard to case, and matches
 * every other method.
 */
package com.g1.dcg.server.security.web.filters;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.matching.Matcher;

public class NoOptionsMatcher implements Matcher {

    @Override
    public boolean matches(WebContext context) {
        return !("OPTIONS".equalsIgnoreCase(context.getRequestMethod()));
    }
}
