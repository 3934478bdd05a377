package md.cts.cryptography.schedulers;

import java.util.concurrent.Executors;

/**
 * The default scheduler runs workers side by side; "PKCS11" runs card work one at a time.
 */
public final class SchedulerManager {

    private static final Scheduler DEFAULT = new Scheduler(Executors.newCachedThreadPool());
    private static final Scheduler PKCS11 = new Scheduler(Executors.newSingleThreadExecutor());

    private SchedulerManager() {
    }

    public static Scheduler getDefault() {
        return DEFAULT;
    }

    public static Scheduler get(String id) {
        return "PKCS11".equals(id) ? PKCS11 : DEFAULT;
    }
}
