package md.gov.stisc;

/**
 * Background jobs against the update service.
 */
public final class Updater {

    private Updater() {
    }

    public static void startCheckVersion() {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void startDownloadAllowedUrl() {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void startLoadLocalHostJks() {
        throw new UnsupportedOperationException("issue 5");
    }
}
