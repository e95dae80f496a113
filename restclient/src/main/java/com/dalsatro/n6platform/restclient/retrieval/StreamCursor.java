/*
 * Declares a fluent cursor over a data stream. Each option method returns a StreamCursor, so
 * options can be chained in any order. The four methods that return a CursorResult (at, last,
 * first and next) end the chain, and each can throw ClientRequestFailedException or
 * InvalidRestRequestException.
 */
package com.dalsatro.n6platform.restclient.retrieval;

import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.time.Instant;
import java.util.List;

public interface StreamCursor {

    /**
     * Each pair couples a field name with a list of string values for that field.
     */
    StreamCursor filter(List<Pair<String, List<String>>> fieldFilters);

    StreamCursor entity(String entity);

    StreamCursor filterOnEntities(List<String> entitiesId);

    StreamCursor limit(Integer limit);

    StreamCursor modulus(Integer modulus);

    StreamCursor part(Integer part);

    StreamCursor projection(List<String> projections);

    StreamCursor dateTimeFormat(DateTimeFormat dateTimeFormat);

    StreamCursor dataFormat(DataFormat dataFormat);

    StreamCursor from(Instant from);

    StreamCursor to(Instant to);

    StreamCursor aggregate(boolean enabled);

    StreamCursor nextUrl(boolean enabled);

    StreamCursor applyFilterOnUpdateOnly(boolean enabled);

    StreamCursor includeBulkUpdateEvents(boolean enabled);

    StreamCursor includeInternalEvents(boolean enabled);

    StreamCursor apiKey(String apiKey);

    StreamCursor requestId(String requestId);

    StreamCursor mode(String mode);

    StreamCursor messageType(String messageType);

    StreamCursor clientRequestTimeout(Integer clientRequestTimeout);

    /**
     * Marked for removal; like at it takes a Long position, but it returns the cursor for further
     * chaining instead of a result.
     */
    @Deprecated(forRemoval = true)
    StreamCursor cursor(Long position);

    /**
     * Ends the chain at the given position.
     */
    CursorResult at(Long position) throws InvalidRestRequestException, ClientRequestFailedException;

    CursorResult last() throws ClientRequestFailedException, InvalidRestRequestException;

    CursorResult first() throws ClientRequestFailedException, InvalidRestRequestException;

    /**
     * Ends the chain with a token of type String instead of a numeric position.
     */
    CursorResult next(String token) throws ClientRequestFailedException, InvalidRestRequestException;
}
