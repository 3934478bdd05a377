package md.cts.pkcs11.cards;

import static org.junit.jupiter.api.Assertions.*;

import iaik.x509.X509Certificate;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import md.cts.moldsign.clientcardmanager.models.CertificateTableModel;
import md.cts.moldsign.clientcardmanager.panels.MainPanel;
import md.cts.moldsign.clientcardmanager.panels.TablePanelHolder;
import md.cts.moldsign.clientcardmanager.ui.popups.DiagnosticDialog;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.observers.CardReaderEvent;
import md.cts.pkcs11.cards.observers.CardReaderEvent.Action;
import md.gov.stisc.Single;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class CardLayerTest {

    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    static final List<CardReaderEvent> events = new CopyOnWriteArrayList<>();
    static final CardReaderManager manager = CardReaderManager.get();

    @BeforeAll
    static void start() throws Exception {
        // registered first: another test may have loaded the module and started its listener
        manager.registerCardActionObserver(events::add);
        makeToken("layercard");
        manager.loadDriverLibList(List.of(MODULE));
        manager.startListeners();
        // a module already loaded shows a new token only at its listener's next poll
        await(() -> manager.getCardByCertificate(cert("layercard")) != null);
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

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    static boolean sent(Action action, Long id) {
        return events.stream().anyMatch(e -> e.getAction() == action && e.getSlotGlobalId().equals(id));
    }

    @Test
    void cardsInsertedAndRemovedAreReported() throws Exception {
        await(() -> sent(Action.INSERTED, idOf("layercard")));
        Long first = idOf("layercard");
        // every card holds a certificate: the empty slot SoftHSM always shows is no card
        for (Long id : manager.getSlotGlobalIds()) {
            assertFalse(CardObjectManipulation.getInstance(id).getPKCS11Certificates().isEmpty());
        }
        makeToken("layercard2");
        await(() -> idOf("layercard2") != null);
        Long second = idOf("layercard2");
        assertNotEquals(first, second);
        assertTrue(sent(Action.INSERTED, second));
        run("softhsm2-util", "--delete-token", "--token", "layercard2");
        await(() -> sent(Action.REMOVED, second));
        assertFalse(manager.getSlotGlobalIds().contains(second));
        manager.removeDriver(MODULE);
        assertTrue(sent(Action.REMOVED, first));
        assertTrue(manager.getAllSelector().isEmpty() && manager.getSlotGlobalIds().isEmpty());
        manager.loadDriver(MODULE);
        assertEquals(first, idOf("layercard"));
    }

    @Test
    void cardWindowShowsTokenDataAndCertificate() throws Exception {
        MainPanel panel = new MainPanel(idOf("layercard"));
        panel.refreshCardInfo();
        assertEquals("OK", panel.jtfPinStatus.getText());
        assertEquals("OK", panel.jtfPukStatus.getText());
        java.lang.reflect.Field serial = MainPanel.class.getDeclaredField("jtxtSerialNumber");
        serial.setAccessible(true);
        assertEquals(manager.getCardByCertificate(cert("layercard")).getSerialNumber(),
                ((JTextField) serial.get(panel)).getText());
        assertFalse(((JTextField) serial.get(panel)).getText().isEmpty());
        JTable table = find(panel, JTable.class);
        assertEquals(1, table.getRowCount());
        assertEquals(cert("layercard"), ((CertificateTableModel) table.getModel()).getCertificateAt(0).getCert());
    }

    @Test
    void displayedCertificateFileHoldsTheCardCertificate() throws Exception {
        Single.init();
        Path temp = Paths.get(Single.appTempDir);
        for (Path old : der(temp)) {
            Files.delete(old);
        }
        MainPanel panel = new MainPanel(idOf("layercard"));
        find(panel, JTable.class).setRowSelectionInterval(0, 0);
        // this machine has no handler to open a .der file: that failure is only logged
        find(panel, TablePanelHolder.class).displayCertificateData();
        List<Path> written = der(temp);
        assertEquals(1, written.size());
        assertArrayEquals(cert("layercard").getEncoded(), Files.readAllBytes(written.get(0)));
    }

    static List<Path> der(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.toString().endsWith(".der")).toList();
        }
    }

    @Test
    void cardIsFoundByItsCertificateOnly() throws Exception {
        assertNotNull(manager.getCardByCertificate(cert("layercard")));
        try (FileInputStream in = new FileInputStream("target/softhsm/ca.pem")) {
            byte[] ca = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
            assertNull(manager.getCardByCertificate(new X509Certificate(ca)));
        }
    }

    @Test
    void privateKeySignsAndDecryptsAlsoAfterModuleReset() throws Exception {
        X509Certificate cert = cert("layercard");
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

    public static <T> T find(Container container, Class<T> type) {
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
