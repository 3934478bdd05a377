package md.cts.pkcs11.cards;

/**
 * A slot of a loaded module that holds a card.
 */
public final class CardReader {

    private final Long globalId;
    private final String name;
    private final Card card;

    CardReader(Long globalId, String name, Card card) {
        this.globalId = globalId;
        this.name = name;
        this.card = card;
    }

    Long getGlobalId() {
        return globalId;
    }

    public String getName() {
        return name;
    }

    public Card getCard() {
        return card;
    }
}
