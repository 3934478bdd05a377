/*
 * Runs on every JAX-RS response and, when the request's Origin passes AllowedSites, echoes that
 * origin back together with the methods, request headers and response headers a browser page may
 * use. A request with no Origin, or from a site AllowedSites rejects, gets its response unchanged,
 * so the browser keeps the page from reading it.
 */
package md.cts.moldsign.clientcardmanager.server;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.MultivaluedMap;

/**
 * Adds the CORS headers that a page of an allowed site needs to every answer.
 */
public final class CorsFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        String origin = request.getHeaderString("Origin");
        if (origin == null || !AllowedSites.isAllowed(origin)) {
            return;
        }
        MultivaluedMap<String, Object> headers = response.getHeaders();
        headers.putSingle("Access-Control-Allow-Origin", origin);
        // add rather than putSingle keeps any Vary values already set, and tells caches the
        // response differs per Origin.
        headers.add("Vary", "Origin");
        headers.putSingle("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        headers.putSingle("Access-Control-Allow-Headers", "Origin, Accept, Content-Type, Authorization, moldSign");
        // Browsers hide response headers from scripts unless they are listed here, so a page could
        // not read sessionId or the error headers without this.
        headers.putSingle("Access-Control-Expose-Headers",
                "Location, sessionId, error, error-code, error-signature, error-detail");
        // A browser sends this header on a preflight from a public page to a private-network
        // address, and the answer must grant it or the browser drops the call.
        if ("true".equals(request.getHeaderString("Access-Control-Request-Private-Network"))) {
            headers.putSingle("Access-Control-Allow-Private-Network", "true");
        }
    }
}
