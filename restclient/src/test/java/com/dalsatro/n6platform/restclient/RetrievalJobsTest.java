/*
 * Checks the read side of the REST client against the data platform stub. Each test publishes rows
 * with the inherited publish helper and then reads them back in one way: latest and time-series
 * reads through the consumer, a filtered read with a projection, the change stream cursor, CDC
 * callbacks, X6 identifier matching, or a read after the stub expires its keys. The stub and the
 * clients come fresh for each test from StandInTestBase, so no test sees another's data.
 */
package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.restclient.consumer.CdcResponseHandler;
import com.dalsatro.n6platform.restclient.consumer.CdcResponseParser;
import com.dalsatro.n6platform.restclient.consumer.ChangeType;
import com.dalsatro.n6platform.restclient.consumer.x6.X6DomainObject;
import com.dalsatro.n6platform.restclient.consumer.x6.X6RequestResponseHandler;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRequest;
import com.dalsatro.n6platform.restclient.retrieval.CdcType;
import com.dalsatro.n6platform.restclient.retrieval.CursorResult;
import com.dalsatro.n6platform.restclient.retrieval.RestFilter;
import com.dalsatro.n6platform.restclient.retrieval.StreamCursor;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RetrievalJobsTest extends StandInTestBase {

    /**
     * P1 has two rows with different closes and dates, and P2 has one; the later P1 row has close
     * 3, so latest and time-series reads disagree on P1.
     */
    private static final String PRICES = "[{\"id\": \"P1\", \"close\": 1, \"date\": \"2024-01-01\"},"
            + " {\"id\": \"P1\", \"close\": 3, \"date\": \"2024-01-03\"}, {\"id\": \"P2\", \"close\": 5, \"date\": \"2024-01-02\"}]";

    @Test
    void latestAndTimeseriesReads() throws Exception {
        publish("Price", PRICES);
        List<String> latest = new ArrayList<>();
        List<String> series = new ArrayList<>();
        // A one-element array lets the anonymous handler store the token, because a captured local
        // must stay effectively final.
        String[] after = new String[1];

        // Latest keeps one instance per id, the one with the later date, so P1 reads as close 3
        // and not 1.
        consumer.latestRequest(NS, "Price").execute(dictionary(), i -> latest.add(i.get("id") + "=" + i.get("close")));
        // Ordered by date the rows are P1 close 1, P2 close 5, P1 close 3; limit(2) keeps the
        // first two, and onAfter receives the token for the next page.
        consumer.timeSeriesRequest(NS, "Price").limit(2).execute(dictionary(), new com.dalsatro.n6platform.restclient.consumer.ConsumerResponseHandler() {
            @Override
            public void onInstance(Instance instance) {
                series.add(instance.get("id") + "=" + instance.get("close"));
            }

            @Override
            public void onAfter(String token) {
                after[0] = token;
            }
        });

        assertEquals(List.of("P1=3", "P2=5"), latest);
        assertEquals(List.of("P1=1", "P2=5"), series);
        assertEquals("2", after[0]);
    }

    @Test
    void filterReadAppliesFieldFilterAndProjection() throws Exception {
        publish("Company", "[{\"id\": \"C1\", \"name\": \"Acme\", \"country\": \"US\"}, {\"id\": \"C2\", \"name\": \"Globex\", \"country\": \"DE\"}]");

        // The field filter keeps only country DE, so only C2 remains, and the projection asks for
        // name alone.
        JsonNode body = JSON.readTree(retrieval.get(RestFilter.latest().namespace(NS).entityName("Company")
                .addToFieldFilters("country", List.of("DE")).projections(List.of("name")).build()));

        // The expected body still carries id next to the projected name.
        assertEquals(JSON.readTree("[{\"id\": \"C2\", \"name\": \"Globex\"}]"), body);
    }

    @Test
    void streamCursorPagesThroughChanges() throws Exception {
        publish("Company", "[{\"id\": \"C1\"}, {\"id\": \"C2\"}]");
        StreamCursor cursor = retrieval.stream(NS).entity("Company");

        // The first page holds every change up to now, and its "after" value marks where the next
        // page starts.
        JsonNode first = read(cursor.first());
        publish.delete(DeleteRequest.newRequest(NS, "Company").entitiesId(List.of("C1")).build());
        // Reading on from the first page's token returns only what came after it, so the delete of
        // C1 is the only message.
        JsonNode next = read(cursor.next(first.path("after").asText()));

        assertEquals("UPDATE", first.path("messages").path(0).path("messageType").asText());
        // Both published instances arrive in one UPDATE message as two data items.
        assertEquals(2, first.path("messages").path(0).path("data").size());
        assertEquals(1, next.path("messages").size());
        assertEquals("DELETE", next.path("messages").path(0).path("messageType").asText());
        // In a DELETE message the data items are the bare ids as strings, not objects.
        assertEquals("C1", next.path("messages").path(0).path("data").path(0).asText());
    }

    @Test
    void cdcReportsUpdatesAndDeletes() throws Exception {
        publish("Company", "[{\"id\": \"C1\", \"name\": \"Acme\"}, {\"id\": \"C2\"}]");
        publish.delete(DeleteRequest.newRequest(NS, "Company").entitiesId(List.of("C2")).build());
        List<String> changes = new ArrayList<>();

        // after("0") reads the change log from its beginning, so both the publish and the delete
        // are reported.
        consumer.cdcRequest(NS, CdcType.TIME_SERIES).entities(List.of("Company")).after("0").execute(dictionary(),
                new CdcResponseHandler() {
                    // onInstance gets no change type, so the handler keeps the type from the
                    // latest onChangeStart and tags each later instance with it.
                    private ChangeType change;

                    @Override
                    public void onChangeStart(ChangeType changeType) {
                        change = changeType;
                    }

                    @Override
                    public void onInstance(Instance instance) {
                        changes.add(change + ":" + instance.get("id"));
                    }
                });

        // The deleted instance reaches onInstance without an id value, so its entry reads
        // "DELETE:null".
        assertEquals(List.of("UPDATE:C1", "UPDATE:C2", "DELETE:null"), changes);
    }

    @Test
    void cdcReadsEveryChangeWhenFieldsFollowTheEvent() throws Exception {
        List<Object> ids = new ArrayList<>();
        // The first change has a "tags" field after its event; the parser must skip it and still
        // read the second change.
        String body = "{\"entity\":\"Company\",\"changes\":[{\"eventType\":\"UPDATE\",\"event\":{\"id\":\"C1\"},"
                + "\"tags\":[1]},{\"eventType\":\"UPDATE\",\"event\":{\"id\":\"C2\"}}]}";
        new CdcResponseParser(dictionary(), new CdcResponseHandler() {
            @Override
            public void onInstance(Instance instance) {
                ids.add(instance.get("id"));
            }
        }).parse("cdc", body.getBytes(StandardCharsets.UTF_8), 0, 0);

        assertEquals(List.of("C1", "C2"), ids);
    }

    @Test
    void x6ResolvesIdentifiersToSources() throws Exception {
        publish("Company", "[{\"id\": \"C1\", \"isin\": \"US0001\", \"primaryListingCode\": 77}, {\"id\": \"C2\", \"isin\": \"DE0002\"}]");
        List<X6DomainObject> found = new ArrayList<>();

        // Only US0001 matches a published isin and XX9999 matches nothing; Runnable::run runs each
        // task handed to the executor on the calling thread.
        consumer.x6Request("Company").matchIdentifiers(List.of("isin")).values(List.of("US0001", "XX9999"))
                .execute(new X6RequestResponseHandler() {
                    @Override
                    public void onDomainObject(X6DomainObject domainObject) {
                        found.add(domainObject);
                    }

                    @Override
                    public void onComplete(String uri, int bytes, long retrieveTime, long parseQueueTime, long parseTime, long timeToFirstWrite) {
                    }
                }, Runnable::run);

        assertEquals(1, found.size());
        assertEquals(List.of("US0001"), found.get(0).getKeyValues().get("isin"));
        assertEquals("C1", found.get(0).getSources().get(0).getId());
        // primaryListingCode is a long field in the dictionary, so the published 77 comes back as
        // 77L.
        assertEquals(77L, found.get(0).getSources().get(0).getPrimaryListingCode());
    }

    @Test
    void retrievalRenewsAnExpiredKey() throws Exception {
        publish("Company", "[{\"id\": \"C1\"}]");
        assertEquals("C1", latest("Company", "C1").path("id").asText());
        // Once the stub expires the issued keys, the next read can only succeed if the client logs
        // in again.
        stub.expireKeys();

        assertEquals("C1", latest("Company", "C1").path("id").asText());
        // The expected total of 3 logins includes the new login that the expired key forced.
        assertEquals(3, stub.logins());
    }

    /**
     * Reads the whole cursor body into a JSON tree.
     */
    private static JsonNode read(CursorResult result) throws Exception {
        return JSON.readTree(result.getResult().readAllBytes());
    }
}
