/*
 * Publishes sample data to the stub server and checks how each publish operation changes what
 * retrieval returns. The operations covered are partial updates, deletes by id, range, key or
 * retention key, purge, bulk update, batch runs and key renewal. Each test publishes its own data,
 * so no test depends on the state another test leaves behind.
 */
package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.restclient.publish.BatchPublisher;
import com.dalsatro.n6platform.restclient.publish.internal.RequestStatusListenerImpl;
import com.dalsatro.n6platform.restclient.publish.request.BatchDefinition;
import com.dalsatro.n6platform.restclient.publish.request.BatchRun;
import com.dalsatro.n6platform.restclient.publish.request.BulkUpdate;
import com.dalsatro.n6platform.restclient.publish.request.BulkUpdateRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteByKeyRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteKey;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRequest;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRetentionRequest;
import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;
import com.dalsatro.n6platform.restclient.publish.request.PurgeRequest;
import com.dalsatro.n6platform.restclient.retrieval.RestFilter;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PublishJobsTest extends StandInTestBase {

    /**
     * C1's revenue has more digits than a double can hold and C3's has a trailing zero; the
     * publish test checks that both come back exactly as written. C2 has no revenue at all.
     */
    private static final String COMPANIES = """
            [{"id": "C1", "name": "Acme", "country": "US", "employees": 120, "revenue": 12345678901234567890.123},
             {"id": "C2", "name": "Globex", "country": "DE", "employees": 45},
             {"id": "C3", "name": "Initech", "country": "GB", "employees": 800, "revenue": 12.500}]""";

    @Test
    void publishedInstancesAreStoredAndPartialUpdatesMerge() throws Exception {
        publish("Company", COMPANIES);
        // The partial update sends only id and employees for C1, so the stored name must remain
        // Acme.
        publish.createUpdatePublisher(1).publishSync(PublishEntityRequest.newBuilder(NS, "Company", 1)
                .dataFormat(DataFormat.JSON).messageType(MessageType.PARTIAL_UPDATE)
                .dataAsString("[{\"id\": \"C1\", \"employees\": 121}]").build(), 0);

        assertEquals(List.of("C1", "C2", "C3"), latestIds("Company"));
        assertEquals("Acme", latest("Company", "C1").path("name").asText());
        assertEquals(121, latest("Company", "C1").path("employees").asInt());
        // Checks the raw response text, because parsing it into numbers could change
        // 12345678901234567890.123 or drop the trailing zero of 12.500.
        String revenues = retrieval.get(RestFilter.latest().namespace(NS).entityName("Company").projections(List.of("revenue")).build());
        assertTrue(revenues.contains("12345678901234567890.123") && revenues.contains("12.500"), revenues);
    }

    @Test
    void jsonGivenAsBytesIsPublished() throws Exception {
        publish.createUpdatePublisher(1).publishSync(PublishEntityRequest.newBuilder(NS, "Company", 1)
                .dataFormat(DataFormat.JSON).dataAsGzipBytes("[{\"id\": \"CB\"}]".getBytes(StandardCharsets.UTF_8)).build(), 0);

        assertEquals(List.of("CB"), latestIds("Company"));
    }

    @Test
    void deleteByIdAndByDateRange() throws Exception {
        publish("Company", COMPANIES);
        publish("Price", "[{\"id\": \"P1\", \"close\": 1, \"date\": \"2024-01-01\"},"
                + " {\"id\": \"P1\", \"close\": 2, \"date\": \"2024-01-02\"}]");

        publish.delete(DeleteRequest.newRequest(NS, "Company").entitiesId(List.of("C2")).build());
        // The empty id list with a date range on field "date" applies to every Price instance;
        // only the P1 version dated 2024-01-02 falls in the range, so close 1 remains.
        publish.delete(DeleteRequest.newRequest(NS, "Price").entitiesWithRange(List.of(),
                Date.from(Instant.parse("2024-01-02T00:00:00Z")), Date.from(Instant.parse("2024-01-03T00:00:00Z")), "date").build());

        assertEquals(List.of("C1", "C3"), latestIds("Company"));
        assertEquals(1, latest("Price", "P1").path("close").asInt());
    }

    @Test
    void deleteByKeyDropsOnlyTheMatchingVersion() throws Exception {
        publish("Price", "[{\"id\": \"P1\", \"close\": 1, \"date\": \"2024-01-01\"},"
                + " {\"id\": \"P1\", \"close\": 2, \"date\": \"2024-01-02\"}]");

        // The key names both the id and the date, so only the 2024-01-02 version of P1 is dropped.
        publish.delete(DeleteByKeyRequest.newRequest(NS, "Price")
                .deleteKey(DeleteKey.builder("P1").withKey("date", "2024-01-02").build()).build());

        assertEquals("2024-01-01", latest("Price", "P1").path("date").asText());
    }

    @Test
    void purgeByFieldFilter() throws Exception {
        publish("Company", COMPANIES);

        // Values in one field filter match any of them, so C2 (DE) and C3 (GB) go and C1 (US)
        // stays.
        publish.purge(PurgeRequest.newRequest(NS, "Company").addToFieldFilters("country", List.of("DE", "GB")).build());

        assertEquals(List.of("C1"), latestIds("Company"));
    }

    @Test
    void bulkUpdateChangesStoredFields() throws Exception {
        publish("Company", COMPANIES);

        // Only employees is sent for C3, and the fields that are not sent keep their values.
        publish.bulkUpdate(BulkUpdateRequest.builder(NS, "Company")
                .addBulkUpdate(BulkUpdate.builder("C3").withField("employees", 7).build()).build());

        JsonNode c3 = latest("Company", "C3");
        assertEquals(7, c3.path("employees").asInt());
        assertEquals("Initech", c3.path("name").asText());
    }

    @Test
    void batchRunStartsPublishesAndEnds() throws Exception {
        // The batch definition must exist before a batch run for it can be started.
        publish.createBatch(NS, BatchDefinition.newBuilder().id("B1").name("Daily").build(), "req-1", null);
        BatchPublisher batch = publish.createBatchPublisher(new BatchRun(NS, "B1", "R1", "2024-01-01", 1), 1);

        batch.start("start-1");
        // a second Start of a running batch run answers BATCH_ALREADY_RUNNING, which counts as success
        batch.start("start-2");
        // The record is published under batch run R1, so it counts toward that run and is returned
        // by the batchRun filter.
        batch.publishSync(PublishEntityRequest.newBuilder(NS, "Company", 1).batchRunId("R1")
                .dataAsString("[{\"id\": \"C9\", \"name\": \"Batched\"}]").build(), 1);
        batch.end("end-1");

        JsonNode runs = JSON.readTree(retrieval.get(RestFilter.batchRunsInfo().namespace(NS).entityName("Company")
                .batch("B1").build()));
        // After end, the run is COMPLETED with one record, the one sync publish.
        assertEquals("COMPLETED", runs.path(0).path("status").asText());
        assertEquals(1, runs.path(0).path("recordCount").asInt());
        JsonNode published = JSON.readTree(retrieval.get(RestFilter.batchRun().namespace(NS).entityName("Company")
                .batchRun("R1").build()));
        assertEquals("C9", published.path(0).path("id").asText());
    }

    @Test
    void refusedAsyncPublishIsNotCountedInTheEndEvent() throws Exception {
        publish.createBatch(NS, BatchDefinition.newBuilder().id("B2").name("Daily").build(), "req-2", null);
        BatchPublisher batch = publish.createBatchPublisher(new BatchRun(NS, "B2", "R2", "2024-01-01", 1), 1);
        batch.start("start-3");
        // The injected 400 refuses the async publish; the listener receives the failure, and the
        // end event counts no records.
        stub.failNext(400, "INVALID_REQUEST");
        batch.publishAsync(PublishEntityRequest.newBuilder(NS, "Company", 1).batchRunId("R2")
                .dataAsString("[{\"id\": \"C8\"}]").build(), 1, new RequestStatusListenerImpl<>());
        batch.end("end-3");

        JsonNode runs = JSON.readTree(retrieval.get(RestFilter.batchRunsInfo().namespace(NS).entityName("Company")
                .batch("B2").build()));
        assertEquals(0, runs.path(0).path("recordCount").asInt());
    }

    @Test
    void deleteRetentionKeysGivenUnderIdOrUnderscoreId() throws Exception {
        publish("Price", "[{\"id\": \"P1\", \"close\": 1, \"date\": \"2024-01-01\"},"
                + " {\"id\": \"P2\", \"close\": 2, \"date\": \"2024-01-02\"}]");

        // The first key names the id under "id" and the second under "_id"; both match, so both
        // Price instances are deleted.
        publish.delete(DeleteRetentionRequest.newRequest(NS, "Price").retentionKeys(List.of(
                Map.of("id", "P1", "date", "2024-01-01"), Map.of("_id", "P2", "date", "2024-01-02"))).build());

        assertEquals(List.of(), latestIds("Price"));
    }

    @Test
    void expiredKeyIsRenewedAndTheRequestRetried() throws Exception {
        publish("Company", COMPANIES);
        // The stub invalidates issued keys, so the delete must log in again and retry. That gives
        // two logins in total, the first made by the earlier publish.
        stub.expireKeys();

        publish.delete(DeleteRequest.newRequest(NS, "Company").entitiesId(List.of("C1")).build());

        assertEquals(2, stub.logins());
        assertTrue(latestIds("Company").containsAll(List.of("C2", "C3")));
        assertEquals(2, latestIds("Company").size());
    }
}
