package md.cts.cryptography.providers;

import java.security.PrivateKey;
import java.security.Provider;

/**
 * Work done with a private key, using the JCA provider that holds it.
 */
public interface KeyOperation<T> {

    T run(PrivateKey key, Provider provider) throws Exception;
}
