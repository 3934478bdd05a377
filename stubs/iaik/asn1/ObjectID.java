/*
 * Stand-in for the iaik.asn1.ObjectID class of a crypto library that no registry serves: only the
 * members this program calls, on BouncyCastle.
 */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.style.BCStyle;

public final class ObjectID {

    public static final ObjectID commonName = new ObjectID(BCStyle.CN);
    public static final ObjectID organization = new ObjectID(BCStyle.O);

    private final ASN1ObjectIdentifier oid;

    private ObjectID(ASN1ObjectIdentifier oid) {
        this.oid = oid;
    }

    public ASN1ObjectIdentifier toASN1() {
        return oid;
    }
}
