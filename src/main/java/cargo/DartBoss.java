package cargo;

/**
 * Background check of the present cards' certificates for expiry.
 */
public final class DartBoss {

    private DartBoss() {
    }

    public static void startCheckCertificate(DartCallback callback) {
        throw new UnsupportedOperationException("issue 4");
    }
}
