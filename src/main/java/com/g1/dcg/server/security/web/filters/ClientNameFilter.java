/*
 * Servlet filter that decides which client name a request carries and stores it as a request
 * attribute under the configured parameter name before passing the request on. A request naming
 * OpenSecurityClient is refused with an IOException, whether it is named in the fixed client_name
 * parameter or in the configured one. Otherwise an explicit parameter wins over an existing
 * attribute, and the authentication manager is asked only when neither is present.
 */
package com.g1.dcg.server.security.web.filters;

import com.g1.dcg.server.security.web.WebAuthenticationManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ClientNameFilter implements Filter {
    private String paramName;

    private WebAuthenticationManager webserviceAuthenticationManager;

    public void setWebserviceAuthenticationManager(final WebAuthenticationManager mgr) {
        webserviceAuthenticationManager = mgr;
    }

    public void setParamName(final String paramName) {
        this.paramName = paramName;
    }

    public void init(final FilterConfig filterConfig) throws ServletException {
        // nothing
    }

   public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
       HttpServletRequest httpRequest = (HttpServletRequest) request;
       // Matching ignores case and surrounding whitespace and checks every value of a repeated
       // parameter, so a value of " opensecurityclient " is refused as well.
       if (requestsClient(httpRequest, "client_name", "OpenSecurityClient")
               || requestsClient(httpRequest, paramName, "OpenSecurityClient")) {
           throw new IOException("Illegal access attempted.");
       }
       String clientName = null;

        if (httpRequest.getParameter(paramName) == null && httpRequest.getAttribute(paramName) == null) {
            clientName = webserviceAuthenticationManager.getClientName(httpRequest);
        } else {
            clientName = httpRequest.getParameter(paramName) != null
                    ? httpRequest.getParameter(paramName)
                    : (String) httpRequest.getAttribute(paramName);
        }

        // The name is stored even when it was already an attribute, so code further down the chain
        // can read it from this one attribute.
        request.setAttribute(paramName, clientName);

        chain.doFilter(request, response);
    }

    public void destroy() {
        // nothing
    }

    private static boolean requestsClient(final HttpServletRequest request, final String parameter, final String client) {
        // A null parameter name yields no values, so the check returns false.
        final String[] values = parameter == null ? null : request.getParameterValues(parameter);
        if (values != null) {
            for (final String value : values) {
                if (value != null && value.trim().equalsIgnoreCase(client)) {
                    return true;
                }
            }
        }
        return false;
    }
}
