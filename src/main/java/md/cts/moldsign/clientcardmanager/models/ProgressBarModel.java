package md.cts.moldsign.clientcardmanager.models;

/**
 * The closing message of a progress dialog and its JOptionPane message type.
 */
public class ProgressBarModel {

    private final String message;
    private final int messageType;

    public ProgressBarModel(String message, int messageType) {
        this.message = message;
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageType() {
        return messageType;
    }
}
