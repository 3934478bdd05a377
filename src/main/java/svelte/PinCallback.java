package svelte;

/**
 * What PinDlg hands the typed PIN to.
 */
public interface PinCallback {

    void run(boolean ok, char[] pin);
}
