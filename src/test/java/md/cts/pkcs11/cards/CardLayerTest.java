package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.*;

import iaik.x509.X509Certificate;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import md.cts.moldsign.clientcardmanager.models.CertificateTableModel;
import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.moldsign.clientcardmanager.ui.popups.DiagnosticDialog;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.cards.observers.CardReaderEvent.Action;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardLayerTest {

    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    static final List<CardReaderEvent> events = new CopyOnWriteArrayList<>();
    static final CardReaderManager manager = CardReaderManager.get();

    @BeforeAll
    static void start() throws Exception {
        // registered first: another test may have loaded the module and started its listener
        manager.registerCardActionObserver(events::add);
        makeToken("i3a");
        makeToken("i3p");
        manager.loadDriverLibList(List.of(MODULE));
        manager.startListeners();
    }

    static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    static void makeToken(String label) throws Exception {
        new ProcessBuilder("softhsm2-util", "--delete-token", "--token", label).start().waitFor();
        run("sh", "stubs/softhsm/make-token.sh", "target/softhsm", label, "target/home/.clientcardmanager");
    }

    static X509Certificate cert(String label) throws Exception {
        return new X509Certificate(Files.readAllBytes(Paths.get("target/softhsm", label + ".der")));
    }

    /** The global id of the slot holding the token with that label's certificate, or null. */
    static Long idOf(String label) throws Exception {
        X509Certificate cert = cert(label);
        for (Long id : manager.getSlotGlobalIds()) {
            for (CertificateFull c : CardObjectManipulation.getInstance(id).getPKCS11Certificates()) {
                if (c.hasCert() && c.getCert().equals(cert)) {
                    return id;
                }
            }
        }
        return null;
    }

    static void await(Supplier<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.get());
    }

    static boolean sent(Action action, Long id) {
        return events.stream().anyMatch(e -> e.getAction() == action && e.getSlotGlobalId().equals(id));
    }

    @Test
    void cardsInsertedAndRemovedAreReported() throws Exception {
        await(() -> {
            try {
                return sent(Action.INSERTED, idOf("i3a"));
            } catch (Exception e) {
                return false;
            }
        });
        Long first = idOf("i3a");
        // every card holds a certificate: the empty slot SoftHSM always shows is no card
        for (Long id : manager.getSlotGlobalIds()) {
            assertFalse(CardObjectManipulation.getInstance(id).getPKCS11Certificates().isEmpty());
        }
        makeToken("i3b");
        await(() -> {
            try {
                return idOf("i3b") != null;
            } catch (Exception e) {
                return false;
            }
        });
        Long second = idOf("i3b");
        assertNotEquals(first, second);
        assertTrue(sent(Action.INSERTED, second));
        run("softhsm2-util", "--delete-token", "--token", "i3b");
        await(() -> sent(Action.REMOVED, second));
        assertFalse(manager.getSlotGlobalIds().contains(second));
        manager.removeDriver(MODULE);
        assertTrue(sent(Action.REMOVED, first));
        assertTrue(manager.getAllSelector().isEmpty() && manager.getSlotGlobalIds().isEmpty());
        manager.loadDriver(MODULE);
        assertEquals(first, idOf("i3a"));
    }

    @Test
    void cardWindowShowsTokenDataAndCertificate() throws Exception {
        MainPanel panel = new MainPanel(idOf("i3a"));
        panel.refreshCardInfo();
        assertEquals("OK", panel.jtfPinStatus.getText());
        assertEquals("OK", panel.jtfPukStatus.getText());
        java.lang.reflect.Field serial = MainPanel.class.getDeclaredField("jtxtSerialNumber");
        serial.setAccessible(true);
        assertEquals(manager.getCardByCertificate(cert("i3a")).getSerialNumber(),
                ((JTextField) serial.get(panel)).getText());
        assertFalse(((JTextField) serial.get(panel)).getText().isEmpty());
        JTable table = find(panel, JTable.class);
        assertEquals(1, table.getRowCount());
        assertEquals(cert("i3a"), ((CertificateTableModel) table.getModel()).getCertificateAt(0).getCert());
    }

    @Test
    void cardIsFoundByItsCertificateOnly() throws Exception {
        assertNotNull(manager.getCardByCertificate(cert("i3a")));
        try (FileInputStream in = new FileInputStream("target/softhsm/ca.pem")) {
            byte[] ca = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            assertNull(manager.getCardByCertificate(new X509Certificate(ca)));
        }
    }

    @Test
    void pinIsChangedAndResetWithPuk() throws Exception {
        Card card = manager.getCardByCertificate(cert("i3p"));
        assertThrows(InvalidPinException.class, () -> card.changePin("0000".toCharArray(), "1111".toCharArray()));
        card.changePin("1234".toCharArray(), "5678".toCharArray());
        assertThrows(InvalidPinException.class, () -> card.setPinWithPuk("87654321".toCharArray(), "1111".toCharArray()));
        card.setPinWithPuk("12345678".toCharArray(), "4321".toCharArray());
        card.changePin("4321".toCharArray(), "1234".toCharArray());
    }

    @Test
    void privateKeySignsAndDecryptsAlsoAfterModuleReset() throws Exception {
        X509Certificate cert = cert("i3a");
        Card card = manager.getCardByCertificate(cert);
        byte[] data = "data".getBytes();
        for (int round = 0; round < 2; round++) {
            byte[] signed = card.withPrivateKey(cert, "1234".toCharArray(), (key, provider) -> {
                Signature s = Signature.getInstance("SHA256withRSA", provider);
                s.initSign(key);
                s.update(data);
                return s.sign();
            });
            Signature verify = Signature.getInstance("SHA256withRSA");
            verify.initVerify(cert.getPublicKey());
            verify.update(data);
            assertTrue(verify.verify(signed));
            Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            encrypt.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
            byte[] encrypted = encrypt.doFinal(data);
            assertArrayEquals(data, card.withPrivateKey(cert, "1234".toCharArray(), (key, provider) -> {
                Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
                decrypt.init(Cipher.DECRYPT_MODE, key);
                return decrypt.doFinal(encrypted);
            }));
            Thread.sleep(2500);
        }
        assertThrows(InvalidPinException.class, () -> card.withPrivateKey(cert, "9999".toCharArray(), (k, p) -> 1));
    }

    @Test
    void diagnosticListsTheModule() throws Exception {
        DiagnosticDialog dialog = new DiagnosticDialog();
        dialog.fillInformation();
        String text = find(dialog.getContentPane(), JTextArea.class).getText();
        assertTrue(text.contains(MODULE + "\r\nManufacturer: SoftHSM"), text);
        dialog.dispose();
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
