package md.ghesar;

import java.awt.Image;
import java.awt.Toolkit;

public final class Resource {

    private Resource() {
    }

    /** The image at that class-path resource. */
    public static Image getImage(String path) {
        return Toolkit.getDefaultToolkit().getImage(Resource.class.getResource(path));
    }
}
