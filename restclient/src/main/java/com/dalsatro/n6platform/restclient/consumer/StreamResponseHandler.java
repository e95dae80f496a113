package com.dalsatro.n6platform.restclient.consumer;

import java.util.List;

/**
 * The handler that will be called by the parser.
 */
public interface StreamResponseHandler extends ConsumerResponseHandler {

    /**
     * Called once the response body has been fully read, before any other callback of the parse.
     */
    default void onRequestSucceed() {}

    /**
     * @param cursor next 'cursor' to start at
     */
    default void onCursor(long cursor) {}

    /**
     * @param receivedSequence next 'receivedSequence' to start at
     */
    default void onReceivedSequence(long receivedSequence){}

    /**
     * @param at next 'at' to start at
     */
    default void onAt(String at){} // "at":1600905698 or "at":'2020-07-05T14:59:17.747357'

    /**
     * Data is deserialized into instances only for UPDATE, INSERT, DELETE_BY_KEY and
     * RETENTION_DELETE.
     */
    default void onMessageType(String messageType){}

    default void onEntityType(String entityType){}

    default void onPublishRequestId(String publishRequestId){}

    /**
     * List of string values
     */
    default void onStringValues(String field, List<String> values){}

    /**
     * List of long values
     */
    default void onLongValues(String field, List<Long> values){}

    /**
     * Whether it's within an aggregation range. false means it's not aggregated.
     */
    default void onAggregated(boolean aggregated){}

    /**
     * Start of messages array.
     */
    default void onMessagesStart(){}

    /**
     * End of messages array.
     */
    default void onMessagesEnd(){}

    /**
     * Begin of a collection of data objects.
     */
    default void onMessageStart(){}

    /**
     * End of a collection of data objects.
     */
    default void onMessageEnd(){}

}
