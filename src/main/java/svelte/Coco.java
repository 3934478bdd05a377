package svelte;

/**
 * Shows the queued certificate notices one dialog after another.
 */
public final class Coco {

    private Coco() {
    }

    public static void displayOneByOne() {
        throw new UnsupportedOperationException("issue 4");
    }
}
