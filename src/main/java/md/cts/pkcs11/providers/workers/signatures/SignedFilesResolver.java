/*
 * Resolves detached XML signature references to local files. Each path is keyed by the escaped
 * name that uri gives, which is the same form SignXAdESWorker writes into references. A reference
 * therefore resolves only when its URI equals a known key exactly.
 */
package md.cts.pkcs11.providers.workers.signatures;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xml.security.signature.XMLSignatureByteInput;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Gives a detached reference the content of the signed file that it names by file name.
 */
public final class SignedFilesResolver extends ResourceResolverSpi {

    /**
     * Keyed by reference URI; two paths with the same file name share a key, and the later one
     * wins.
     */
    private final Map<String, File> files = new HashMap<>();

    public SignedFilesResolver(List<String> paths) {
        for (String path : paths) {
            File file = new File(path);
            files.put(uri(file), file);
        }
    }

    /** The reference URI of a signed file: its name, escaped. */
    public static String uri(File file) {
        try {
            // Example: a file named my report.pdf gives my%20report.pdf; the folder is dropped.
            return new URI(null, null, file.getName(), null).toASCIIString();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public boolean engineCanResolveURI(ResourceResolverContext context) {
        // This is an exact string match, so an unescaped name or a #fragment reference is not
        // resolved here.
        return context.uriToResolve != null && files.containsKey(context.uriToResolve);
    }

    @Override
    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        try {
            // The file is read whole when resolved; a read failure becomes a
            // ResourceResolverException.
            XMLSignatureInput input = new XMLSignatureByteInput(Files.readAllBytes(files.get(context.uriToResolve).toPath()));
            input.setSourceURI(context.uriToResolve);
            return input;
        } catch (IOException ex) {
            throw new ResourceResolverException(ex, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
        }
    }
}
