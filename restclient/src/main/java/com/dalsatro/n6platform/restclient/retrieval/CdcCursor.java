package com.dalsatro.n6platform.restclient.retrieval;

import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;

import java.time.Instant;
import java.util.List;

/**
 * Cursor for CDC api
 */
public interface CdcCursor {

    /**
     * Optional value, entities to be selected for reading changes.
     */
    CdcCursor entities(List<String> entities);

    /**
     * Optional value, number of entities to be fetched per "read" call.
     */
    CdcCursor limit(Integer limit);

    /**
     * Optional value, the modulus used to partition entities for parallel consumption.
     */
    CdcCursor modulus(Integer modulus);

    /**
     * Optional value, the partition to read, used together with the modulus.
     */
    CdcCursor part(Integer part);

    /**
     * Optional value, list of property paths for projection/filtering.
     */
    CdcCursor projection(List<String> projections);

    /**
     * Optional value, the output format for the Date field.
     */
    CdcCursor dateTimeFormat(DateTimeFormat dateTimeFormat);

    /**
     * Optional parameter, the format of the returned data.
     */
    CdcCursor dataFormat(DataFormat dataFormat);

    /**
     * The starting point from when to consume the entities.
     */
    CdcCursor from(Instant from);

    /**
     * Optional parameter, the end of the range up to which to consume the entities.
     */
    CdcCursor to(Instant to);

    /**
     * Optional parameter, whether the nextUrl header is returned.
     */
    CdcCursor nextUrl(boolean nextUrl);

    /**
     * Sets the API key for the requests made through this cursor.
     *
     * @param apiKey The API key to be used.
     * @return This CdcCursor instance for chaining.
     */
    CdcCursor apiKey(String apiKey);


    /**
     * Sets the request ID for this cursor.
     *
     * @param requestId the request ID to set
     * @return this cursor instance for chaining
     */
    CdcCursor requestId(String requestId);

    /**
     * Sets the read mode of this cursor.
     *
     * @param mode the mode to use
     * @return this cursor instance for chaining
     */
    CdcCursor mode(String mode);

    /**
     * Optional flag; like the other setters it returns a CdcCursor, so calls can be chained.
     */
    CdcCursor showMessage(boolean showMessage);


    /**
     * Returns the cursor result at the given position in the CDC stream.
     *
     * @param position the position to read from
     * @return the cursor result at the given position
     */
    CursorResult at(Long position) throws InvalidRestRequestException, ClientRequestFailedException;

    /**
     * Returns the last cursor result from the stream represented by this cursor.
     *
     * @return the last cursor result
     * @throws ClientRequestFailedException if the client request fails
     * @throws InvalidRestRequestException  if the REST request is invalid
     */
    CursorResult last() throws ClientRequestFailedException, InvalidRestRequestException;


    /**
     * Returns the first page of results from the stream represented by this cursor instance.
     *
     * @return the first page of results from the stream
     * @throws ClientRequestFailedException if the client request fails
     * @throws InvalidRestRequestException  if the REST request is invalid
     */
    CursorResult first() throws ClientRequestFailedException, InvalidRestRequestException;

    /**
     * Returns the next cursor result for the given cursor.
     *
     * @param cursor the current cursor
     * @return the next cursor result
     * @throws ClientRequestFailedException if the client request fails
     * @throws InvalidRestRequestException  if the REST request is invalid
     */
    CursorResult next(String cursor) throws ClientRequestFailedException, InvalidRestRequestException;

}
