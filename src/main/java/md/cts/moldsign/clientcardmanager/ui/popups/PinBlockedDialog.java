package md.cts.moldsign.clientcardmanager.ui.popups;

public class PinBlockedDialog {

    public void init() {
        throw new UnsupportedOperationException("issue 4");
    }
}
