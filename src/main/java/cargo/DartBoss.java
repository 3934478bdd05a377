package cargo;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import md.cts.pkcs11.cards.CardReaderManager;
import md.cts.pkcs11.cards.certificates.CardObjectManipulation;
import md.cts.pkcs11.cards.certificates.CertificateFull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import svelte.Coco;

/**
 * Background check of the present cards' certificates for expiry.
 */
public final class DartBoss {

    private static final Logger logger = LoggerFactory.getLogger(DartBoss.class);
    private static final long NOTICE_DAYS = 30;
    /** Certificates already queued in this run; each insertion checks every present card. */
    private static final Set<X509Certificate> noticed = ConcurrentHashMap.newKeySet();

    private DartBoss() {
    }

    /**
     * On a new thread, queues in Coco a notice for each certificate that has expired or expires
     * within 30 days, then calls back with OK, or FAILED when the cards could not be read.
     */
    public static void startCheckCertificate(DartCallback callback) {
        Thread thread = new Thread(() -> callback.call(check()), "certificate-check");
        thread.setDaemon(true);
        thread.start();
    }

    private static DartCallback.Code check() {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle("translations");
            Date now = new Date();
            Date limit = new Date(now.getTime() + TimeUnit.DAYS.toMillis(NOTICE_DAYS));
            for (Long slotGlobalId : CardReaderManager.get().getSlotGlobalIds()) {
                for (CertificateFull cf : CardObjectManipulation.getInstance(slotGlobalId).getPKCS11Certificates()) {
                    if (!cf.hasCert()) {
                        continue;
                    }
                    X509Certificate cert = cf.getCert();
                    Date notAfter = cert.getNotAfter();
                    if (notAfter.before(limit) && noticed.add(cert)) {
                        String key = notAfter.before(now) ? "renewal.msg.expired" : "renewal.msg.expires";
                        String name = ((Name) cert.getSubjectDN()).getRDN(ObjectID.commonName);
                        logger.info("certificate {} expires {}", cert.getSerialNumber(), notAfter);
                        Coco.add(MessageFormat.format(bundle.getString(key), name, notAfter));
                    }
                }
            }
            return DartCallback.Code.OK;
        } catch (RuntimeException ex) {
            logger.error("certificate check", ex);
            return DartCallback.Code.FAILED;
        }
    }
}
