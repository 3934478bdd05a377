/*
 * Stand-in for iaik.asn1.structures.Name: a distinguished name as a Principal, on BouncyCastle.
 */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class Name implements Principal {

    private final X500Name name;

    public Name(byte[] encoded) {
        name = X500Name.getInstance(encoded);
    }

    /** The first value of the attribute, or null when the name has none. */
    public String getRDN(ObjectID type) {
        RDN[] rdns = name.getRDNs(type.toASN1());
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    @Override
    public String getName() {
        return name.toString();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
