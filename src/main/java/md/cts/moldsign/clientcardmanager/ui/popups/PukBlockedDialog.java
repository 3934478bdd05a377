package md.cts.moldsign.clientcardmanager.ui.popups;

public class PukBlockedDialog {

    public void init() {
        throw new UnsupportedOperationException("issue 4");
    }
}
