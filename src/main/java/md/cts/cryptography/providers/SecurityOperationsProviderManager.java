package md.cts.cryptography.providers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import md.cts.pkcs11.providers.PKCS11Provider;

/**
 * The private-key providers by id; "PKCS11" is the default.
 */
public final class SecurityOperationsProviderManager {

    private static final Map<String, SecurityOperationsProvider> providers = new ConcurrentHashMap<>();

    static {
        providers.put(PKCS11Provider.ID, PKCS11Provider.INSTANCE);
    }

    private SecurityOperationsProviderManager() {
    }

    public static void registerProvider(String providerId, SecurityOperationsProvider provider) {
        providers.put(providerId, provider);
    }

    public static void removeProvider(String providerId) {
        providers.remove(providerId);
    }

    /** The provider with that id (the default when no id is given), or null. */
    public static SecurityOperationsProvider getProvider(String providerId) {
        return providerId == null ? getDefault() : providers.get(providerId);
    }

    public static SecurityOperationsProvider getDefault() {
        return providers.get(PKCS11Provider.ID);
    }
}
