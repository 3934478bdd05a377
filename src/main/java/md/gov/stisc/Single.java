package md.gov.stisc;

import java.io.File;

/**
 * The platform the program runs on and its folders in the user's home.
 */
public final class Single {

    private static final String OS = System.getProperty("os.name", "").toLowerCase();
    public static final boolean isWindows = OS.startsWith("windows");
    public static final boolean isMac = OS.startsWith("mac");
    public static final boolean isLinux = OS.startsWith("linux");
    /** The program's settings folder. */
    public static final String appDir = System.getProperty("user.home") + File.separator + ".clientcardmanager";
    /** The folder for temporary files. */
    public static final String appTempDir = appDir + File.separator + "temp";

    private Single() {
    }

    /** Creates the program's folders when absent. */
    public static void init() {
        new File(appTempDir).mkdirs();
    }
}
