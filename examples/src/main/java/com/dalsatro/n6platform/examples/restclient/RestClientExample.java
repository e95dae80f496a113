/*
 * Command-line example of the REST client library. It starts a publishing client and a retrieval
 * client on one base URL, fetches the demo dictionary, publishes three Company instances, reads
 * them with a latest request and a stream cursor, deletes C2 and reads again. The fetched
 * dictionary drives both building the instances and parsing every response. The after token from
 * the first stream read sets where the second one starts. Both clients are started before use and
 * stopped in the finally block.
 */
package com.dalsatro.n6platform.examples.restclient;

import com.dalsatro.n6platform.datadictionary.Dictionaries;
import com.dalsatro.n6platform.datadictionary.instance.model.Instance;
import com.dalsatro.n6platform.datadictionary.instance.model.Instances;
import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.datadictionary.meta.model.Entity;
import com.dalsatro.n6platform.restclient.CredentialProvider;
import com.dalsatro.n6platform.restclient.consumer.ConsumerAPIClient;
import com.dalsatro.n6platform.restclient.consumer.StreamResponseHandler;
import com.dalsatro.n6platform.restclient.consumer.StreamResponseParser;
import com.dalsatro.n6platform.restclient.publish.N6PublishRestClient;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.UpdatePublisher;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRequest;
import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;
import com.dalsatro.n6platform.restclient.retrieval.CursorResult;
import com.dalsatro.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.StreamCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Library use of the REST client: logs in, publishes three companies (namespace "demo", entity
 * "Company" of companies.json), reads them back with latest and with a stream cursor, deletes one
 * and shows it gone.
 *
 * <p>Arguments: {@code <baseUrl> [username] [password]}; the base URL serves both publishing and
 * retrieval (the data platform stand-in of stubs/hosts, started with companies.json).
 */
public class RestClientExample {

    private static final String NAMESPACE = "demo";
    private static final String ENTITY = "Company";

    public static void main(String[] args) throws Exception {
        // Without a base URL it prints usage and exits with status 2.
        if (args.length < 1) {
            System.err.println("usage: RestClientExample <baseUrl> [username] [password]");
            System.exit(2);
        }
        // Username and password both default to example when not given.
        CredentialProvider credentials = CredentialProvider.from(args.length > 1 ? args[1] : "example",
                args.length > 2 ? args[2] : "example");
        // Both clients use the same base URL and credentials but different client names.
        N6PublishRestClient publishClient = N6PublishRestClient.newClient(
                PublishClientConfig.newConfig(args[0], credentials).clientName("example-feed").build());
        N6RetrievalRestClient retrievalClient = N6RetrievalRestClient.newInstance(
                RetrievalClientConfig.newConfig(args[0], credentials).clientName("example-api").build());
        publishClient.start();
        retrievalClient.start();
        // The publisher is created only after both clients have started, and the finally block
        // shuts it down before stopping them.
        UpdatePublisher publisher = publishClient.createUpdatePublisher(1);
        try {
            System.out.println("Logged in, api key " + publishClient.getApiKey());

            // The server's dictionary is parsed here, and its version goes into the publish
            // request.
            Dictionary dictionary = Dictionaries.fromJson(publishClient.getDictionary(NAMESPACE, null));
            Entity company = dictionary.getEntity(ENTITY);
            // Map keys name fields of Company, and employees is given as a Long.
            List<Instance> companies = List.of(
                    Instances.createInstance(company, Map.of("id", "C1", "name", "Acme", "country", "US", "employees", 120L)),
                    Instances.createInstance(company, Map.of("id", "C2", "name", "Globex", "country", "DE", "employees", 45L)),
                    Instances.createInstance(company, Map.of("id", "C3", "name", "Initech", "country", "GB", "employees", 800L)));
            // The record count passed matches the number of serialized instances, three.
            publisher.publishSync(PublishEntityRequest.newBuilder(NAMESPACE, ENTITY, dictionary.getVersion())
                    .dataAsString(Instances.serialize(companies)).recordCount(companies.size()).build(), 0);
            System.out.println("Published " + companies.size() + " companies");

            // The consumer gets the retrieval client through a supplier.
            ConsumerAPIClient consumer = new ConsumerAPIClient(() -> retrievalClient);
            printLatest(consumer, dictionary);

            StreamCursor cursor = retrievalClient.stream(NAMESPACE).entity(ENTITY);
            // The first page's after token is kept for the read after the delete.
            String after = printStream("Stream from the first change", cursor.first(), dictionary);

            publishClient.delete(DeleteRequest.newRequest(NAMESPACE, ENTITY).entitiesId(List.of("C2")).build());
            System.out.println("Deleted C2");
            // Reading again after deleting C2 shows whether it is gone from latest. The stream
            // read from the saved token starts after the first page.
            printLatest(consumer, dictionary);
            printStream("Stream after cursor " + after, cursor.next(after), dictionary);
        } finally {
            publisher.shutdown();
            publishClient.stop();
            retrievalClient.stop();
        }
    }

    private static void printLatest(ConsumerAPIClient consumer, Dictionary dictionary) throws Exception {
        List<String> rows = new ArrayList<>();
        // Rows are collected through the callback first, so the count can be printed before them.
        consumer.latestRequest(NAMESPACE, ENTITY).execute(dictionary, instance -> rows.add(instance.toJson()));
        System.out.println("Latest " + ENTITY + ": " + rows.size());
        rows.forEach(row -> System.out.println("  " + row));
    }

    /** Prints each message of a stream page; returns the page's 'after' token. */
    private static String printStream(String title, CursorResult result, Dictionary dictionary) throws Exception {
        System.out.println(title + ":");
        // A one-element array holds the token because the anonymous handler can only capture
        // effectively final locals. It stays null if onAfter is never called, and null is then
        // returned.
        String[] after = new String[1];
        // onCursor prints without a newline, so the message type that follows lands on the same
        // line.
        new StreamResponseParser(NAMESPACE, dictionary, new StreamResponseHandler() {
            @Override
            public void onCursor(long cursor) {
                System.out.print("  cursor " + cursor);
            }

            @Override
            public void onMessageType(String messageType) {
                System.out.println(" " + messageType);
            }

            @Override
            public void onInstance(Instance instance) {
                System.out.println("    " + instance.toJson());
            }

            @Override
            public void onStringValues(String field, List<String> values) {
                System.out.println("    " + field + " " + values);
            }

            @Override
            public void onAfter(String token) {
                after[0] = token;
            }
        }).parse("stream", result.getResult().readAllBytes(), 0, 0);
        return after[0];
    }
}
