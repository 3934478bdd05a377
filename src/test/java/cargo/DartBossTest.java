/*
 * End-to-end test of certificate expiry notices. It makes two SoftHSM tokens, waits for
 * CardReaderManager to find their certificates, and runs DartBoss's certificate check. It then
 * drives Coco's dialogs, closing each one and recording which certificate it names.
 */
package cargo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.x509.X509Certificate;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import md.cts.pkcs11.cards.CardReaderManager;

import org.junit.jupiter.api.Test;

import svelte.Coco;

class DartBossTest {

    static final String TITLE = ResourceBundle.getBundle("translations").getString("renewal.title");

    /** The visible renewal notices, waiting up to 5 s for one. */
    static List<JDialog> notices() throws Exception {
        List<JDialog> shown = new ArrayList<>();
        // Up to 50 rounds of 100 ms each. The loop ends at the first round that finds a dialog,
        // and the window list is read on the event thread.
        for (int i = 0; i < 50 && shown.isEmpty(); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isVisible() && TITLE.equals(d.getTitle())) {
                        shown.add(d);
                    }
                }
            });
        }
        return shown;
    }

    @Test
    void expiringCertificatesAreNoticedOneByOne() throws Exception {
        ProcessBuilder make = new ProcessBuilder("sh", "stubs/softhsm/make-token.sh", "target/softhsm", "", "").inheritIO();
        make.environment().put("DAYS", "10");
        for (String label : List.of("expiring1", "expiring2")) {
            // Index 3 is the label argument, after sh, the script and the output folder, so one
            // builder makes both tokens.
            make.command().set(3, label);
            assertEquals(0, make.start().waitFor());
        }
        CardReaderManager.get().loadDriver("/usr/lib/softhsm/libsofthsm2.so");
        CardReaderManager.get().startListeners();
        for (String label : List.of("expiring1", "expiring2")) {
            X509Certificate cert = new X509Certificate(Files.readAllBytes(Paths.get("target/softhsm", label + ".der")));
            // Waits up to 10 s per certificate for the listeners to find it on a token.
            for (int i = 0; i < 100 && CardReaderManager.get().getCardByCertificate(cert) == null; i++) {
                Thread.sleep(100);
            }
        }

        CompletableFuture<DartCallback.Code> done = new CompletableFuture<>();
        DartBoss.startCheckCertificate(done::complete);
        // The check reports through the callback; the test fails if OK does not arrive within 30
        // s.
        assertEquals(DartCallback.Code.OK, done.get(30, TimeUnit.SECONDS));

        SwingUtilities.invokeLater(Coco::displayOneByOne);
        Set<String> seen = new TreeSet<>();
        // Each round must show exactly one notice. Hiding it lets the modal call in
        // displayOneByOne return and show the next notice, and the loop ends when 5 s pass with
        // none shown.
        for (List<JDialog> shown = notices(); !shown.isEmpty(); shown = notices()) {
            assertEquals(1, shown.size());
            JDialog dialog = shown.get(0);
            JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            String text = (String) pane.getMessage();
            assertTrue(text.contains(" expires on "), text);
            // Keeps the last word after " of ": a text such as ... of expiring1 expires on ...
            // gives expiring1. The TreeSet merges repeats.
            seen.add(text.replaceAll(".* of (\\S+) .*", "$1"));
            SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
        }
        assertTrue(seen.containsAll(Set.of("expiring1", "expiring2")), seen.toString());
    }
}
