package md.cts.cryptography.providers;

/**
 * The private-key providers by id; "PKCS11" is the default.
 */
public final class SecurityOperationsProviderManager {

    private SecurityOperationsProviderManager() {
    }

    public static void registerProvider(String providerId, SecurityOperationsProvider provider) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void removeProvider(String providerId) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static SecurityOperationsProvider getProvider(String providerId) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static SecurityOperationsProvider getDefault() {
        throw new UnsupportedOperationException("issue 5");
    }
}
