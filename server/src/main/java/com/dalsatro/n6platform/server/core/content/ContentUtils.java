/*
 * Static helpers for content providers: stack-trace text, password masking, capping how many
 * results reach a subscription with feedback on the rest, and wrapping work so any failure
 * surfaces as ContentApiException.
 */
package com.dalsatro.n6platform.server.core.content;

import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentApiException;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.function.CheckedComputable;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ContentUtils {

    private static final Logger log = LoggerFactory.getLogger(ContentUtils.class);

    private ContentUtils () {

    }

    /**
     * Returns an empty string for null; closing the PrintWriter in try-with-resources flushes the
     * trace into the StringWriter before it is read.
     */
    public static String getStackTraceString(Throwable throwable){
        StringWriter result = new StringWriter();
        if (throwable != null)
            try (PrintWriter printWriter = new PrintWriter(result)) {
                throwable.printStackTrace(printWriter);
            }
        return result.toString();
    }



    /** Password filter for structured info maps */
    public static String filterPassword(String key, String value) {
        // Matches any key containing "password" in any case; null or blank values pass through
        // unchanged and others become a fixed mask. The key must be non-null.
        if (key.toLowerCase().contains("password")) // Format.PASSWORD
            return StringUtils.isBlank(value) ? value : "********";
        else
            return value;
    }

    /**
     * Raises only the first max items but counts every item, so the feedback reports the rest: 5
     * results with max 3 send 3 updates and report 2.
     */
    public static <T, W> void limitToMax(final SubscriptionContext<T, W> subscriptionContext, final int max, final List<T> results) {
        int count = 0;
        for (T content : results) {
            if (count < max)
                subscriptionContext.raiseUpdate(content);
            count++;
        }

        raiseFilteredFeedback(subscriptionContext, max, count);
    }

    public static <T, W> void raiseFilteredFeedback(SubscriptionContext<T, W> subscriptionContext, int max, int count) {
        // Sends feedback in both cases, with count 0 when nothing was cut.
        if (count > max)
            subscriptionContext.raiseFilteredFeedback("Results truncated by max results parameter", Math.max(0, count - max));
        else
            subscriptionContext.raiseFilteredFeedback("Results truncated ", 0);
    }

    /**
     * Consumes the whole stream; unlike the list overload it always uses the max-results message,
     * with 0 when nothing was cut (2 items, max 3).
     */
    public static <T, W> void limitToMax(final SubscriptionContext<T, W> subscriptionContext, final int max, final Stream<T> results) {
        int count = 0;
        final Iterator<T> iterator = results.iterator();
        while (iterator.hasNext()) {
            T content = iterator.next();
            if (count < max)
                subscriptionContext.raiseUpdate(content);
            count++;
        }
        subscriptionContext.raiseFilteredFeedback("Results truncated by max results parameter", Math.max(0, count - max));
    }


    // Exception handling helpers

    public static void tryWith(CheckedRunnable checkedRunnable) {
        // Catches every Throwable, Errors included, logs it in full, and rethrows a
        // ContentApiException whose text carries only the original message.
        try {
            checkedRunnable.run();
        } catch (Throwable t) {
            log.warn("ContentApiException", t);
            throw new ContentApiException("Error :" + t.getMessage());
        }
    }

    public static <T> T tryWithReturn(CheckedComputable<T> checkedRunnable) {
        try {
            return checkedRunnable.compute();
        } catch (Throwable t) {
            log.warn("ContentApiException", t);
            throw new ContentApiException("Error :" + t.getMessage());
        }
    }
}
