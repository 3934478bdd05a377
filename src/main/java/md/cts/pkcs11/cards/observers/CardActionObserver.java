/*
 * Callback that receives each card insertion or removal event.
 */
package md.cts.pkcs11.cards.observers;

public interface CardActionObserver {

    void onCardAction(CardReaderEvent event);
}
