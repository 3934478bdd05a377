package md.cts.pkcs11.cards;

/**
 * A slot of a loaded module.
 */
public final class CardReader {

    public String getName() {
        throw new UnsupportedOperationException("issue 3");
    }

    public Card getCard() {
        throw new UnsupportedOperationException("issue 3");
    }
}
