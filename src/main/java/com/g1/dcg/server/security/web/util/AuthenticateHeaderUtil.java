/*
 * Sets the WWW-Authenticate response header on a pac4j context, unless the request carries an
 * Exclude-WWW-Authenticate header.
 */
package com.g1.dcg.server.security.web.util;

import org.pac4j.core.context.WebContext;

public class AuthenticateHeaderUtil {

    public static void add(WebContext context, String value) {
        if(context == null){
            throw new IllegalStateException("context cannot be null");
        }
        String excludeValue = context.getRequestHeader("Exclude-WWW-Authenticate");
        // Only the header's presence matters, so any value of it skips the response header.
        if(excludeValue == null){
            context.setResponseHeader("WWW-Authenticate", value);
        }
    }
}
