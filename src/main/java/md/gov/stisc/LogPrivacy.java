/*
 * Logback turbo filter that rewrites any log call whose formatted text holds a 13-digit run.
 * install starts it and registers it with the logger context. decide formats the message, logs a
 * masked copy through the same logger and denies the original.
 */
package md.gov.stisc;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * Keeps personal data out of the log: a message holding a 13-digit personal number is logged
 * again with the number masked, and the original is dropped.
 */
public final class LogPrivacy extends TurboFilter {

    /**
     * Thirteen digits not touching another digit: 2001234567890 inside a sentence matches, but a
     * 14-digit run does not.
     */
    private static final Pattern PERSONAL_NUMBER = Pattern.compile("(?<!\\d)\\d{13}(?!\\d)");

    public static void install() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        LogPrivacy filter = new LogPrivacy();
        filter.start();
        context.addTurboFilter(filter);
    }

    static String mask(String message) {
        // Each match becomes exactly thirteen asterisks, so the message keeps its length.
        return PERSONAL_NUMBER.matcher(message).replaceAll("*************");
    }

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        if (format == null || level == null) {
            return FilterReply.NEUTRAL;
        }
        String message = MessageFormatter.basicArrayFormat(format, params);
        if (!PERSONAL_NUMBER.matcher(message).find()) {
            return FilterReply.NEUTRAL;
        }
        // The parameters are already merged into the text, so none are passed again. The masked
        // text no longer matches, so this nested call gets NEUTRAL from decide.
        logger.log(marker, Logger.FQCN, Level.toLocationAwareLoggerInteger(level), mask(message), null, t);
        return FilterReply.DENY;
    }
}
