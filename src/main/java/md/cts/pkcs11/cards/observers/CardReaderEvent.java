package md.cts.pkcs11.cards.observers;

/**
 * A card inserted into or removed from the slot with the given program-wide id.
 */
public final class CardReaderEvent {

    public enum Action {
        INSERTED, REMOVED
    }

    private final Action action;
    private final Long slotGlobalId;

    public CardReaderEvent(Action action, Long slotGlobalId) {
        this.action = action;
        this.slotGlobalId = slotGlobalId;
    }

    public Action getAction() {
        return action;
    }

    public Long getSlotGlobalId() {
        return slotGlobalId;
    }
}
