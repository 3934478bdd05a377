/*
 * Stand-in for iaik.security.provider.IAIK: registers BouncyCastle as the program's JCA provider.
 */
package iaik.security.provider;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class IAIK {

    private IAIK() {
    }

    public static void addAsProvider() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
