package md.cts.moldsign.clientcardmanager.server;

import java.io.IOException;

/**
 * The local REST service: HTTP on 18480 and HTTPS on 18443 on the loopback.
 */
public final class ApiServer {

    public void start() throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }

    public void stop() {
        throw new UnsupportedOperationException("issue 5");
    }
}
