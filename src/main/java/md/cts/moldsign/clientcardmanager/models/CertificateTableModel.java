/*
 * Supplies the rows of a Swing certificate table, one per CertificateFull entry, with four
 * columns: a key icon, the subject name, the issuer name and the validity period. The list handed
 * to the constructor is kept as the model's own storage rather than copied, and setCerts empties
 * and refills that same list, so the caller's list must be mutable and changes with each refresh.
 * getValueAt builds each cell on demand: it loads the icon image afresh and formats the names and
 * dates on every call, instead of caching them.
 */
package md.cts.moldsign.clientcardmanager.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.security.Principal;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import md.cts.pkcs11.cards.certificates.CertificateFull;
import md.ghesar.Resource;

public class CertificateTableModel extends AbstractTableModel {

    /**
     * The empty first header belongs to the icon column; its length of 4 is the column count the
     * table reports.
     */
    private final String[] columnNames = { "", "Name", "Issuer", "Validity period" };

    private final List<CertificateFull> certs;

    public CertificateTableModel(List<CertificateFull> certificates) {

        certs = certificates;

        // Notifies any listeners that are already registered; a table that takes this model later
        // reads the rows itself.
        fireTableDataChanged();
    }

    public void setCerts(List<CertificateFull> certificateFull) {
        this.certs.clear();
        this.certs.addAll(certificateFull);
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return certs.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {

        // The row is a model index, so a sorted view must convert its view row before calling
        // this.
        CertificateFull cert = certs.get(row);
        Object o;
        switch (col) {
            case 0:
                if (cert.isPrivateKeyPresent()) {
                    // The icon shows whether the card holds a private key for this certificate;
                    // the table draws it through the renderer set on column 0.
                    o = new ImageIcon(Resource.getImage("/icon_certificate.png"));
                } else {
                    o = new ImageIcon(Resource.getImage("/icon_certificate_no_key.png"));
                }
                break;
            case 1:
                o = getNameFromDN(cert.getCert().getSubjectDN());
                break;
            case 2:
                o = getNameFromDN(cert.getCert().getIssuerDN());
                break;
            case 3:
                // Gives text of the form "start - end", with both ends of the certificate's
                // validity in medium date-time style.
                o = formatDate(cert.getCert().getNotBefore()) + " - " + formatDate(cert.getCert().getNotAfter());
                break;
            default:
                // The table only asks for columns 0 to 3, so this branch covers only out-of-range
                // calls.
                o = null;
        }
        return o;
    }

    /**
     * The principal must be an iaik Name, or the cast throws. Gives "CN (O)" when the common name
     * is non-empty (just "CN" with no organization), otherwise the organization alone. A null
     * principal gives "".
     */
    private String getNameFromDN(Principal principal) {
        String name = "";
        Name n = (Name) principal;
        if (n != null) {
            name = n.getRDN(ObjectID.commonName);
            String organization = n.getRDN(ObjectID.organization);
            if (name != null && !name.isEmpty()) {
                // For CN "Alpha" and O "Beta" the result is "Alpha (Beta)".
                name += organization == null ? "" : " (" + organization + ")";
            } else {
                name = n.getRDN(ObjectID.organization);
            }
        }
        return name;
    }

    private String formatDate(Date date) {
        // A new formatter is built on each call, in the JVM default locale, so the text follows
        // the user's regional settings.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        return df.format(date);
    }

    /**
     * The index is a model index; callers working from a sorted view must convert it first.
     */
    public CertificateFull getCertificateAt(int i) {
        return certs.get(i);
    }

    public boolean isEmpty() {
        return certs.isEmpty();
    }
}
