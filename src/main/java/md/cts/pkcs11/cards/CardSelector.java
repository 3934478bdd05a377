package md.cts.pkcs11.cards;

/**
 * One loaded PKCS#11 module.
 */
public final class CardSelector {

    public String getPkcs11ModuleName() {
        throw new UnsupportedOperationException("issue 3");
    }

    /** The module's C_GetInfo as text. */
    public String getPkcs11ModuleInfo() {
        throw new UnsupportedOperationException("issue 3");
    }
}
