package svelte;

import java.util.Queue;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JOptionPane;

/**
 * Shows the queued certificate notices one dialog after another.
 */
public final class Coco {

    private static final Queue<String> notices = new ConcurrentLinkedQueue<>();
    private static boolean showing;

    private Coco() {
    }

    /** Queues a notice for the next displayOneByOne. */
    public static void add(String notice) {
        notices.add(notice);
    }

    /**
     * On the event thread: shows each queued notice in a modal dialog once the previous one is
     * closed, taking it off the queue. A call made while notices are showing returns at once; the
     * running call also shows what was queued meanwhile.
     */
    public static void displayOneByOne() {
        if (showing) {
            return;
        }
        showing = true;
        try {
            String title = ResourceBundle.getBundle("translations").getString("renewal.title");
            for (String notice = notices.poll(); notice != null; notice = notices.poll()) {
                JOptionPane.showMessageDialog(null, notice, title, JOptionPane.WARNING_MESSAGE);
            }
        } finally {
            showing = false;
        }
    }
}
