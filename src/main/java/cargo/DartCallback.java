package cargo;

/**
 * Called when the certificate check is done.
 */
public interface DartCallback {

    enum Code {
        OK, FAILED
    }

    void call(Code code);
}
