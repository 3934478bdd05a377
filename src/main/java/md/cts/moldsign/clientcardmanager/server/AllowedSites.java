package md.cts.moldsign.clientcardmanager.server;

import java.util.List;

/**
 * The allowed-site patterns, regular expressions matched against a request's Origin.
 */
public final class AllowedSites {

    private AllowedSites() {
    }

    public static void initializeAllowedUrl() {
        throw new UnsupportedOperationException("issue 5");
    }

    public static List<String> getAllowedUrlList() {
        throw new UnsupportedOperationException("issue 5");
    }
}
