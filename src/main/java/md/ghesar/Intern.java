package md.ghesar;

/**
 * Settings read once at start.
 */
public final class Intern {

    public static volatile boolean useClassicSystemTray = false;
    public static volatile boolean resetOnSlotListRefresh = true;

    private Intern() {
    }
}
