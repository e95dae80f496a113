/*
 * Base for the client tests: before each test it starts a data platform stub on a port the system
 * picks, loads one dictionary, and builds started publish, retrieval and consumer clients with
 * fixed credentials. Each client built here is added to a stop list, and after the test the list
 * is worked through in order before the stub stops. Helpers publish JSON rows, fetch the
 * dictionary and read the latest instances back, so a test only writes its data and its checks.
 */
package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.restclient.consumer.ConsumerAPIClient;
import com.dalsatro.n6platform.restclient.publish.N6PublishRestClient;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;
import com.dalsatro.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.dalsatro.n6platform.restclient.retrieval.RestFilter;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.stubs.dataplatform.DataPlatformStub;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the data platform stand-in in-process on a free loopback port with namespace "test"
 * (Company; Price, a time series on date) and gives started publish and retrieval clients.
 */
abstract class StandInTestBase {

    static final String NS = "test";
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Price tags its date field timeSeries; the time-series and latest tests rely on that field to
     * order and pick rows.
     */
    static final String DICTIONARY = """
            {"name": "Test", "namespace": "test", "version": 1, "types": [
              {"name": "Company", "type": "Entity", "fields": [
                {"name": "id", "type": "string", "mandatory": true}, {"name": "name", "type": "string"},
                {"name": "country", "type": "string"}, {"name": "isin", "type": "string"},
                {"name": "employees", "type": "long"}, {"name": "primaryListingCode", "type": "long"},
                {"name": "revenue", "type": "decimal"}]},
              {"name": "Price", "type": "Entity", "fields": [
                {"name": "id", "type": "string", "mandatory": true}, {"name": "close", "type": "long"},
                {"name": "date", "type": "date", "tags": ["timeSeries"]}]}]}
            """;

    DataPlatformStub stub;
    String url;
    N6PublishRestClient publish;
    N6RetrievalRestClient retrieval;
    ConsumerAPIClient consumer;
    /**
     * The stop actions of every client built through publishClient or retrievalClient, run in the
     * order they were added.
     */
    private final List<AutoCloseable> toStop = new ArrayList<>();

    @BeforeEach
    void startStandIn() throws Exception {
        // Port 0 lets the stub take a free port; stub.port() then gives the real one for the URL.
        stub = DataPlatformStub.start(0, List.of(DICTIONARY));
        url = "http://127.0.0.1:" + stub.port();
        publish = publishClient(PublishClientConfig.newConfig(url, CredentialProvider.from("tester", "secret")));
        retrieval = retrievalClient(RetrievalClientConfig.newConfig(url, CredentialProvider.from("tester", "secret")));
        // The consumer gets the retrieval client through a supplier, so it reads with that same
        // started and logged-in client.
        consumer = new ConsumerAPIClient(() -> retrieval);
    }

    @AfterEach
    void stopStandIn() throws Exception {
        // Clients stop before the stub, so their logout calls still reach a running server.
        for (AutoCloseable closeable : toStop) {
            try {
                closeable.close();
            } catch (Exception e) {
                // a logout with a key the stand-in expired fails; the client stops all the same
            }
        }
        stub.stop();
    }

    /**
     * Builds and starts the client, then registers its stop; a test may call this for more
     * clients, and all of them are stopped after the test.
     */
    N6PublishRestClient publishClient(PublishClientConfig.Builder config) throws Exception {
        N6PublishRestClient client = N6PublishRestClient.newClient(config.build());
        client.start();
        toStop.add(client::stop);
        return client;
    }

    N6RetrievalRestClient retrievalClient(RetrievalClientConfig.Builder config) throws Exception {
        N6RetrievalRestClient client = N6RetrievalRestClient.newInstance(config.build());
        client.start();
        toStop.add(client::stop);
        return client;
    }

    /** Publishes JSON instances (gzip, the default format) synchronously. */
    void publish(String entity, String instancesJson) throws Exception {
        publish.createUpdatePublisher(1)
                .publishSync(PublishEntityRequest.newBuilder(NS, entity, 1).dataAsString(instancesJson).build(), 0);
    }

    Dictionary dictionary() throws Exception {
        return consumer.getDictionary(NS);
    }

    /** Ids of the latest instances, read through the consumer latest request. */
    List<String> latestIds(String entity) throws Exception {
        List<String> ids = new ArrayList<>();
        // id is a string field in the dictionary, so the cast holds for these entities.
        consumer.latestRequest(NS, entity).execute(dictionary(), instance -> ids.add((String) instance.get("id")));
        return ids;
    }

    JsonNode latest(String entity, String id) throws Exception {
        String body = retrieval.get(RestFilter.latest()
                .namespace(NS).entityName(entity).entitiesId(List.of(id)).build());
        // path(0) on an empty array gives a missing node rather than throwing, so a lookup that
        // finds nothing reads as empty text.
        return JSON.readTree(body).path(0);
    }
}
