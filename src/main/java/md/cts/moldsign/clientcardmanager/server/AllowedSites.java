/*
 * Loads origin patterns from a text file in the app folder into an immutable list held in a
 * volatile field, and checks origins against them. A reload swaps in the new list with one write,
 * so isAllowed on another thread sees either the old or the new list whole.
 */
package md.cts.moldsign.clientcardmanager.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The allowed-site patterns, regular expressions matched against a request's Origin.
 */
public final class AllowedSites {

    private static final Logger logger = LoggerFactory.getLogger(AllowedSites.class);
    /** The saved list: one pattern a line. */
    public static final Path FILE = Paths.get(Single.appDir, "allowed_sites.txt");
    private static volatile List<String> allowedUrls = List.of();

    private AllowedSites() {
    }

    public static void initializeAllowedUrl() {
        try {
            // Lines are trimmed; blank lines, lines starting with "#" and lines that do not
            // compile as a regular expression are dropped.
            allowedUrls = Files.exists(FILE)
                    ? Files.readAllLines(FILE, StandardCharsets.UTF_8).stream().map(String::trim)
                            .filter(line -> !line.isEmpty() && !line.startsWith("#") && isPattern(line)).toList()
                    : List.of();
            logger.info("{} allowed sites", allowedUrls.size());
        } catch (IOException ex) {
            // On a read error the list loaded before stays in force.
            logger.error("allowed sites", ex);
        }
    }

    public static List<String> getAllowedUrlList() {
        return allowedUrls;
    }

    private static boolean isPattern(String line) {
        try {
            Pattern.compile(line);
            return true;
        } catch (PatternSyntaxException ex) {
            logger.warn("Not a pattern: {}", line);
            return false;
        }
    }

    public static boolean isAllowed(String origin) {
        // matches needs the whole origin to fit the pattern, not just a part of it; each pattern
        // is compiled again on each check, and an empty list allows nothing.
        return allowedUrls.stream().anyMatch(origin::matches);
    }
}
