package md.cts.cryptography.schedulers;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * One job run by a Scheduler under a session id.
 */
public interface Worker<T> {

    T execute(String sessionId) throws OperationFailedException, InvalidPinException;
}
