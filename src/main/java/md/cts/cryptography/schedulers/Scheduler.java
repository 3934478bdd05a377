/*
 * Submits workers to an executor under random UUID session ids and keeps each Future in a
 * concurrent map until getResult takes it out. The id is returned at once, so the caller collects
 * the result later, and only once per id.
 */
package md.cts.cryptography.schedulers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import md.cts.pkcs11.cards.exceptions.InvalidPinException;
import md.cts.pkcs11.cards.exceptions.OperationFailedException;

/**
 * Runs workers on its executor; each result is fetched once by its session id.
 */
public final class Scheduler {

    private final ExecutorService executor;
    private final Map<String, Future<?>> sessions = new ConcurrentHashMap<>();

    Scheduler(ExecutorService executor) {
        this.executor = executor;
    }

    public String scheduleWorker(Worker<?> worker) {
        String sessionId = UUID.randomUUID().toString();
        // The worker gets its own session id, and the Future is in the map before the id is
        // returned, so getResult with that id always finds it.
        sessions.put(sessionId, executor.submit(() -> worker.execute(sessionId)));
        return sessionId;
    }

    /**
     * Waits for the worker's result. Throws the worker's OperationFailedException or
     * InvalidPinException, and ClassCastException when the result is of another type.
     */
    public <T> T getResult(String sessionId, Class<T> type) throws OperationFailedException, InvalidPinException {
        // remove makes the fetch single-use: a second call with the same id gets unknown_session,
        // even while the first caller is still waiting.
        Future<?> future = sessions.remove(sessionId);
        if (future == null) {
            throw new OperationFailedException("exception.general.unknown_session");
        }
        Object result;
        try {
            result = future.get();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before the failure is reported.
            Thread.currentThread().interrupt();
            throw new OperationFailedException("exception.general.unknown_problem", ex);
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof OperationFailedException ofe) {
                throw ofe;
            }
            if (ex.getCause() instanceof InvalidPinException ipe) {
                throw ipe;
            }
            // Any other worker exception, unchecked ones included, is wrapped with its original
            // cause.
            throw new OperationFailedException("exception.general.unknown_problem", ex.getCause());
        }
        // A result of another type throws ClassCastException; a null result is returned as null.
        return type.cast(result);
    }
}
