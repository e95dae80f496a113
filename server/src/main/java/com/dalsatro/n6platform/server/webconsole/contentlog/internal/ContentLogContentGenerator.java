/*
 * Serves a content log to web-console subscribers as a generic content generator. subscribe reads
 * the paging, time-range, filter and tail parameters and replays stored entries through
 * PagingLogEventHandler, which skips to the requested page, applies the filter, raises one update
 * event per matching chunk and stops at a result count or size cap. A tail request first runs that
 * handler in scan mode to find a start timestamp, then queries again from there as page 1. When no
 * end time is given, a LiveStreamListener is attached to the log and keeps streaming new matches
 * until the combined count reaches maxResults; the listener is tracked in subscriberMap so
 * unsubscribe can detach it.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.content.log.ContentLogSerDes;
import com.dalsatro.n6platform.server.core.exceptions.InvalidUserInput;
import com.dalsatro.n6platform.server.webconsole.channel.internal.UpdateEvent;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentMetaData;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentMetaDataField;
import com.dalsatro.n6platform.server.webconsole.provider.internal.GenericContentGenerator;
import com.dalsatro.n6platform.server.webconsole.provider.internal.InvokerInstanceProvider;
import com.dalsatro.n6platform.util.json.JSONParserException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentLogContentGenerator<T> implements GenericContentGenerator<T, String> {
    /**
     * Upper bound on maxResults * page, checked whenever a paging handler is built, in scan mode
     * or not.
     */
    public static final int MAX_RESULTS_IN_TAIL_REQUEST = 100_000;

    private final Class<T> contentClass;
    private final ContentLogProvider contentLogProvider;
    private final ContentLogSerDes<T> contentLogSerDes;

    /**
     * Keyed by subscription context so unsubscribe and shutdown can find that context's live
     * listener.
     */
    private final ConcurrentMap<SubscriptionContext<T, String>, LiveStreamListener>
            subscriberMap = new ConcurrentHashMap<>();
    private final Logger logger;

    /**
     * Set by createContentMetaData; live listeners read it to turn each new entry into a map, so
     * it must be set before live events arrive.
     */
    private ContentMetaData<T, String> metaData;
    private final SizeConfig maxBytesToSendToBrowser;

    public ContentLogContentGenerator(Class<T> contentClass, ContentLogProvider contentLogProvider, SizeConfig maxBytesToSendToBrowser, ContentLogSerDes<T> contentLogSerDes) {
        this.contentClass = contentClass;
        this.contentLogProvider = contentLogProvider;
        this.maxBytesToSendToBrowser = maxBytesToSendToBrowser;
        this.contentLogSerDes = contentLogSerDes;
        logger = LoggerFactory.getLogger("ContentLogGenerator");
    }

    @Override
    public void subscribe(SubscriptionContext<T, String> subscriptionContext) {
        final String logName = subscriptionContext.getRequiredParameter("log", String.class);
        ContentLogImpl<T> contentLog = contentLogProvider.getContentLog(logName);
        Long start = subscriptionContext.getParameter("start", Long.class);
        // A missing start reads from the earliest entry, and a missing end (next) both reads to
        // the latest entry and enables live streaming below.
        if (start == null) start = Long.MIN_VALUE;
        Long end = subscriptionContext.getParameter("end", Long.class);
        if (end == null) end = Long.MAX_VALUE;
        int maxResults = subscriptionContext.getRequiredParameter("maxResults", Integer.class);
        int page = subscriptionContext.getRequiredParameter("page", Integer.class);
        String filter = subscriptionContext.getParameter("filter", String.class);
        // Tail is off unless the parameter is present and true; a null value counts as false.
        boolean tail = Boolean.TRUE.equals(subscriptionContext.getParameter("tail", Boolean.class));

        int results = 0;
        // don't query for in-range elements if start is in future
        if (start < new Date().getTime() - 1000) {
            if (tail) {
                // If tail search is requested, start is not relevant. Use special handler to find it
                PagingLogEventHandler eventHandler = new PagingLogEventHandler(subscriptionContext, maxResults, page,
                        contentLog,  contentLogSerDes, true);
                // Scan pass: it raises no events and only fills the handler's timestamp ring
                // buffer.
                contentLog.retrieve(start, end, eventHandler, filter, true);
                // the scanned start is used for the real query, then page is reset to first page
                start = eventHandler.getScanStartTime();
                // Example: maxResults 50, page 2 gives a 100-slot scan window; the real query then
                // returns the first 50 entries from the oldest timestamp kept there.
                page = 1;
            }

            if (start != null) {
                PagingLogEventHandler eventHandler = new PagingLogEventHandler(subscriptionContext, maxResults, page,
                        contentLog, contentLogSerDes, false);
                // The tail flag is passed through on this pass as well.
                contentLog.retrieve(start, end, eventHandler, filter, tail);
                // Number of chunks sent, used to seed the live listener's count so history plus
                // live updates stay within maxResults.
                results = eventHandler.getCount();

                boolean maxBytesToSendReached = eventHandler.isMaxBytesToSendReached();
                // Throws after the pass if the handler stopped on the size cap.
                checkBytesLimit(maxBytesToSendReached);
            }
        }
        //if end is MAX, register a listener for live updates
        if (end == Long.MAX_VALUE) {
            LiveStreamListener listener = new LiveStreamListener(subscriptionContext, contentLog, filter, results, maxResults, contentLogSerDes);
            // putIfAbsent keeps any listener already stored for this context.
            subscriberMap.putIfAbsent(subscriptionContext, listener);
            contentLog.addListener(listener);
        }
    }

    /**
     * Converts the handler's size flag into an InvalidUserInput whose message names the configured
     * limit.
     */
    void checkBytesLimit(boolean maxBytesToSendReached) {
        if (maxBytesToSendReached) {
            throw new InvalidUserInput("Too much data requested from log. " +
                    "Please reduce range or define more specific filter. " +
                    "Maximum size is " + maxBytesToSendToBrowser.toString() + ".", null, null);
        }
    }

    @Override
    public void unsubscribe(SubscriptionContext<T, String> subscriptionContext) {
        // Does nothing when no live listener was registered, such as when an end time was given.
        LiveStreamListener listener = subscriberMap.get(subscriptionContext);
        if (listener != null) {
            listener.shutdown();
        }
    }

    @Override
    public void refresh(SubscriptionContext<T, String> subscriptionContext) {
        //no op
    }

    // this class does not support streaming single content by id, so return null.
    @Override
    public T contentForId(String contentId) {
        return null;
    }

    // there is no form for this class
    @Override
    public Form getForm(SubscriptionContext<T, String> subscriptionContext) {
        return null;
    }

    @Override
    public boolean supportsContentForIdProvider() {
        // this class does not provide a contentForId implementation, so return false.
        return false;
    }

    @Override
    public Object getUnderlyingContentGenerator() {
        // Has no wrapped generator, so it returns itself.
        return this;
    }

    @Override
    @Field(hidden = true, width = 500)
    public ContentMetaData<T, String>  createContentMetaData(ContentMetaDataOverride contentMetaDataOverride,
                                                             InvokerInstanceProvider<T> invokerInstanceProvider,
                                                             ModuleConfiguration moduleConfiguration) {
        metaData = new ContentMetaData<>(
                contentMetaDataOverride,
                contentClass,
                invokerInstanceProvider,
                moduleConfiguration,
                true);
        // The line, time and json columns go in front of the members derived from the content
        // class, in that order.
        metaData.getMembers().add(0, new LineContentMetaDataField());
        metaData.getMembers().add(1, new ContentMetaDataField("time", null, Date.class.getSimpleName()));
        metaData.getMembers().add(2, new JsonContentMetaDataField());
        return metaData;
    }

    /**
     * Mutates the given map, overwriting any existing time key before raising it as an
     * UpdateEvent.
     */
    private void raiseUpdate(SubscriptionContext subscriptionContext, long currentTime, Map<String, Object> map) {
        map.put("time", currentTime);
        subscriptionContext.raiseCustomEvent(map, UpdateEvent.class.getSimpleName());
    }

    // Metadata field called json, holding the JSON body of the entry
    public static class JsonContentMetaDataField extends ContentMetaDataField {
        public JsonContentMetaDataField() {
            super("json", null, String.class.getSimpleName());
        }

        /**
         * Extends the base field description with a width of 500, hidden by default, and the JSON
         * fragment format.
         */
        @Override
        public Map<String, Object> jsonObjectAsMap() {
            Map<String, Object> map = super.jsonObjectAsMap();
            map.put("width", 500);
            map.put("hidden", true);
            map.put("type", Format.JSON_FRAGMENT.getValue());
            return map;
        }
    }

    // Metadata field called line, holding the line number of the entry
    public static class LineContentMetaDataField extends ContentMetaDataField {
        public LineContentMetaDataField() {
            super("line", null, Long.class.getSimpleName());
        }

        /**
         * Extends the base field description with a width of 80 and hidden by default.
         */
        @Override
        public Map<String, Object> jsonObjectAsMap() {
            Map<String, Object> map = super.jsonObjectAsMap();
            map.put("width", 80);
            map.put("hidden", true);
            return map;
        }
    }

    /**
     * The contentLogEventHandler pages through the content log for the initial request
     */
    private class PagingLogEventHandler implements ContentLogEventHandler {
        private final ContentLogSerDes contentLogSerDes;
        /**
         * In scan mode timestamps are only recorded in the ring buffer and no events are raised.
         */
        private final boolean scanMode;
        private final SubscriptionContext<T, String> subscriptionContext;
        private final ContentLogImpl<T> contentLog;

        private final int maxResults;
        /**
         * Index of the first chunk on the requested page, counted over every chunk passed to
         * handle, whether or not it matches the filter.
         */
        private final int startIndex;
        /**
         * Running chunk position across all handled lines.
         */
        private int currentIndex = 0;
        /**
         * Chunks that passed the filter: sent in normal mode, recorded in scan mode.
         */
        private int inPageCount = 0;
        /**
         * Sum of sent chunk sizes, used for the byte cap.
         */
        private long characterCount = 0;
        private boolean maxBytesToSendReached;
        private final int scanWindowCount;
        /**
         * Ring buffer of the latest matching timestamps; allocated only in scan mode.
         */
        private long[] scanWindow;
        /**
         * Starts at -1 so the first write lands in slot 0.
         */
        private int scanIndex;

        public PagingLogEventHandler(SubscriptionContext<T, String> subscriptionContext, int maxResults, int page, ContentLogImpl<T> contentLog, ContentLogSerDes contentLogSerDes, boolean scanMode) {
            this.subscriptionContext = subscriptionContext;
            this.maxResults = maxResults;
            this.contentLog = contentLog;
            this.contentLogSerDes = contentLogSerDes;
            this.scanMode = scanMode;
            // Example: maxResults 50, page 3 gives startIndex 100 and scanWindowCount 150.
            startIndex = (page - 1) * maxResults;
            scanWindowCount = maxResults * page;
            // Rejects the request before any log reading starts.
            if (scanWindowCount > MAX_RESULTS_IN_TAIL_REQUEST) {
                throw new InvalidUserInput("Too many pages of results requested for tail request. Maximum is " + MAX_RESULTS_IN_TAIL_REQUEST, "requested", String.valueOf(scanWindowCount));
            }
            scanWindow = scanMode ? new long[scanWindowCount] : null;
            scanIndex = -1;
        }

        @Override
        public boolean handle(long line, long time, String body, Pattern filter) {
            // One log line can hold several chunks; this line occupies positions [bodyFromIndex,
            // bodyToIndex).
            int bodyFromIndex = currentIndex;
            int bodyToIndex = currentIndex + contentLogSerDes.chunksCount(body);

            // Lines that end at or before startIndex are only counted; returning false keeps the
            // retrieval going.
            if (bodyToIndex <= startIndex) {
                // Nothing to process
                currentIndex = bodyToIndex;
                return false;
            }

            // Example: startIndex 100, currentIndex 95 and a 10-chunk line give startFrom 5, so
            // the first five chunks of this line are skipped.
            try {
                // currentIndex + startFrom = position of the first chunk to process
                int startFrom = Math.max(0, startIndex - bodyFromIndex);
                // Slots left in the current page; it caps how many chunks are deserialized, except
                // in scan mode, where every chunk is read.
                int maxResult = scanMode ? Integer.MAX_VALUE : maxResults - inPageCount;
                // retain each chunk of relevant JSON of content
                List<ContentLogSerDes.Chunk> chunks = contentLogSerDes.deserializeIntoChunks(body, startFrom, maxResult);

                // Process chunks and send them to subscription context
                int chunksPublished = 0;
                // Only chunks that pass the filter count toward chunksPublished.
                for (ContentLogSerDes.Chunk chunk : chunks) {
                    Map<String, Object> map = chunk.getData();
                    // Add line to current message
                    map.put("line", line);

                    String chunkBody = chunk.getBody();
                    // Chunks without a body always pass; otherwise the pattern may match the body
                    // or the map's text form.
                    if (filter == null || chunkBody == null || filter.matcher(chunkBody).find()
                            || filter.matcher(map.toString()).find()) {

                        if (scanMode) {
                            // simpler case: just record the timestamp in the scan window ring buffer
                            scanIndex = (scanIndex + 1) % scanWindowCount;
                            scanWindow[scanIndex] = time;
                        } else {
                            // then add the chunk body
                            map.put("json", chunkBody);

                            // Raised before the json key would be added to the size count, so the
                            // chunk is sent even if it pushes the total over the cap.
                            raiseUpdate(subscriptionContext, time, map);
                            characterCount += chunk.getSize();
                        }
                        chunksPublished++;
                    }
                }

                // Counts the skipped chunks plus those returned, whether or not they matched.
                currentIndex += chunks.size() + startFrom;
                inPageCount += chunksPublished;
            } catch (JSONParserException e) {
                // one log line can be JSON or not json. If it's not, ignore the line
                logger.warn("Ignored invalid JSON line in content Log " + contentLog.getName(), e);
            }

            // Compares eight times the summed chunk sizes with the configured bytes; example: a
            // 1,000,000-byte limit trips once the sizes pass 125,000.
            maxBytesToSendReached = 8*characterCount > maxBytesToSendToBrowser.getBytes();
            // true only when not scanning and either the page is full or the size limit is reached
            return !scanMode && (inPageCount >= maxResults || maxBytesToSendReached);
        }

        // Oldest timestamp in the scan window, or null if none was recorded
        public Long getScanStartTime() {
            // If the buffer has wrapped, the oldest entry sits just after scanIndex; example:
            // window 150 with 200 matches gives scanIndex 49 and oldest slot 50. Otherwise the
            // oldest is slot 0.
            int index = inPageCount >= scanWindowCount && scanWindowCount != 0 ? (scanIndex + 1) % scanWindowCount : 0;
            // A zero-length window gives index 0 and length 0, so the result falls back to 0.
            long scanResult = index < scanWindow.length ? scanWindow[index] : 0;
            // A zero slot means nothing was recorded, so null is returned and subscribe skips the
            // real query.
            return scanResult == 0 ? null : scanResult;
        }

        public int getCount() {
            return inPageCount;
        }

        public boolean isMaxBytesToSendReached() {
            return maxBytesToSendReached;
        }
    }

    /**
     * Once the log has been read, a listener will be attached to the log
     * and forward new matching content until the result limit is reached
     */
    private class LiveStreamListener implements ContentLogListener<T> {
        private final SubscriptionContext<T, String> subscriptionContext;
        private final ContentLogImpl<T> contentLog;
        private final ContentLogSerDes<T> contentLogSerDes;
        /**
         * Starts at the number already sent by the paging pass and grows with each forwarded
         * event.
         */
        private int count;
        private final long maxResults;
        private final Pattern pattern;

        public LiveStreamListener(SubscriptionContext<T, String> subscriptionContext, ContentLogImpl<T> contentLog, String filter, int results, long maxResults, ContentLogSerDes<T> contentLogSerDes) {
            this.contentLogSerDes = contentLogSerDes;
            this.subscriptionContext = subscriptionContext;
            this.contentLog = contentLog;
            this.count = results;
            this.maxResults = maxResults;
            // The filter is compiled once here instead of on each event.
            pattern = filter != null ? UserPattern.compile(filter) : null;
        }

        @Override
        public void onLogEvent(T t, long currentTime) {
            // A shut-down context is noticed lazily on its next log event, which then detaches the
            // listener.
            if (subscriptionContext.isShutdown()) {
                shutdown();
            } else {
                // forward the event if it matches the filter and the result limit is not reached
                if ((pattern == null || contentLogSerDes.serialize(t).stream().anyMatch(x -> pattern.matcher(x).find()))
                    && count < maxResults) {
                    // Each forwarded entry is converted with the shared metadata, then stamped
                    // with the event time.
                    raiseUpdate(subscriptionContext, currentTime, metaData.asMap(t));
                    count++;
                }
            }
        }

        /**
         * Removes the map entry and the log registration together so no reference to the listener
         * remains.
         */
        public void shutdown() {
            subscriberMap.remove(subscriptionContext);
            contentLog.removeListener(this);
        }
    }
}
