package md.cts.moldsign.clientcardmanager.ui.popups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.x509.X509Certificate;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.pkcs11.cards.Card;
import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PinDialogsTest {

    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    static final CardReaderManager manager = CardReaderManager.get();

    @BeforeAll
    static void start() throws Exception {
        for (String label : List.of("pinchange", "pinpuk")) {
            run("sh", "stubs/softhsm/make-token.sh", "target/softhsm", label, "target/home/.clientcardmanager");
        }
        manager.loadDriver(MODULE);
        manager.startListeners();
    }

    static int run(String... command) throws Exception {
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    static boolean login(String label, String pin) throws Exception {
        return run("pkcs11-tool", "--module", MODULE, "--token-label", label, "--login", "--pin", pin,
                "--list-objects", "--type", "privkey") == 0;
    }

    /** The slot of the token holding the certificate made for label, waiting for the listener. */
    static Long slotOf(String label) throws Exception {
        X509Certificate cert = new X509Certificate(Files.readAllBytes(Paths.get("target/softhsm", label + ".der")));
        for (int i = 0; i < 100; i++) {
            for (Long id : manager.getSlotGlobalIds()) {
                for (CertificateFull c : CardObjectManipulation.getInstance(id).getPKCS11Certificates()) {
                    if (c.hasCert() && c.getCert().equals(cert)) {
                        return id;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no card " + label);
    }

    static Card card(String label) throws Exception {
        return manager.getSlotByGlobalId(slotOf(label)).getCard();
    }

    static char[] c(String s) {
        return s.toCharArray();
    }

    /**
     * SoftHSM never locks a PIN (failed logins only set CKF_USER_PIN_COUNT_LOW), so this sets
     * CKF_USER_PIN_LOCKED in the token's stored flags and bumps the file's generation.
     */
    public static void lockPin(String label) throws Exception {
        String padded = String.format("%-32s", label);
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(Paths.get("target/softhsm/tokens"))) {
            for (Path dir : dirs) {
                Path file = dir.resolve("token.object");
                byte[] bytes = Files.readAllBytes(file);
                if (!new String(bytes, StandardCharsets.ISO_8859_1).contains(padded)) {
                    continue;
                }
                ByteBuffer b = ByteBuffer.wrap(bytes);
                for (int i = 8; i + 24 <= bytes.length; i++) {
                    if (b.getLong(i) == 0x8000534bL) {
                        b.putLong(i + 16, b.getLong(i + 16) | 0x40000L);
                        b.putLong(0, b.getLong(0) + 1);
                        Files.write(file, bytes);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no token " + label);
    }

    @Test
    void changePinNeedsTheOldPinAndTheSameNewPinTwice() throws Exception {
        ChangePinDialog dialog = new ChangePinDialog(null, true);
        dialog.refreshCardInfo(card("pinchange"));
        assertEquals("changepin.msg.wrong_pin", dialog.submit(c("0000"), c("4321"), c("4321")));
        assertEquals("pin.msg.mismatch", dialog.submit(c("1234"), c("4321"), c("4312")));
        assertTrue(login("pinchange", "1234"));
        assertEquals("changepin.msg.done", dialog.submit(c("1234"), c("4321"), c("4321")));
        assertTrue(login("pinchange", "4321"));
        assertFalse(login("pinchange", "1234"));
    }

    @Test
    void pukSetsNewPinAndUnblocksIt() throws Exception {
        lockPin("pinpuk");
        MainPanel panel = new MainPanel(slotOf("pinpuk"));
        panel.refreshCardInfo();
        assertEquals("Locked", panel.jtfPinStatus.getText());
        ChangePinViaPukDialog dialog = new ChangePinViaPukDialog(null, true, panel);
        dialog.refreshCardInfo(card("pinpuk"));
        assertEquals("newpin.msg.wrong_puk", dialog.submit(c("87654321"), c("5678"), c("5678")));
        assertEquals("Locked", panel.jtfPinStatus.getText());
        assertEquals("newpin.msg.done", dialog.submit(c("12345678"), c("5678"), c("5678")));
        assertEquals("OK", panel.jtfPinStatus.getText());
        assertTrue(login("pinpuk", "5678"));
    }
}
