/*
 * Request to the latest service for one entity, built up with chained parameter setters and then
 * executed. Each execute variant sends the request, buffers the whole body, closes the response
 * and parses the bytes with ConsumerResponseParser against the entity resolved from the given
 * dictionary. The variants differ only in where parsing runs and where a parse IOException goes.
 */
package com.dalsatro.n6platform.restclient.consumer;

import com.dalsatro.n6platform.datadictionary.meta.model.Dictionary;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.retrieval.HttpResponse;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retrieval.internal.RetrievalRequestExecutor;
import com.dalsatro.n6platform.util.basic.Guards;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class LatestConsumerRequest extends BaseConsumerRequest<LatestConsumerRequest> {

    public LatestConsumerRequest(String namespace, String entity, RetrievalClientConfig clientConfig,
            RetrievalRequestExecutor executor, ResponseAnalyzer responseAnalyzer) {
        super(namespace, entity, "latest", executor, clientConfig, responseAnalyzer);
        param("envelope", "true");

    }
    
    /**
     * Setters only record query parameters and return this for chaining; nothing is sent until an
     * execute method runs.
     */
    public LatestConsumerRequest after(String afterId) {
        param("after", afterId);
        return this;
    }

    public LatestConsumerRequest modulus(@Nonnull Integer modulus) {

        param("modulus", modulus);
        return this;
    }

    public LatestConsumerRequest part(@Nonnull Integer part) {
        param("part", part);
        return this;
    }

    public LatestConsumerRequest groupBy(String groupBy) {
        param("groupBy", groupBy);
        return this;
    }

    public LatestConsumerRequest sortBy(List<String> sortBy) {
        param("sortBy", sortBy);
        return this;
    }

    public LatestConsumerRequest showStreamCursor(boolean showStreamCursor) {
        param("showStreamCursor", showStreamCursor);
        return this;
    }

    public LatestConsumerRequest showMessage(boolean showMessage) {
        param("showMessage", showMessage);
        return this;
    }

    public LatestConsumerRequest nextUrl(boolean nextUrl) {
        param("nextUrl", nextUrl);
        return this;
    }

    public LatestConsumerRequest trace(String level) {
        param("trace", level);
        return this;
    }

     public LatestConsumerRequest inlineEntities(List<String> inlineEntities) {
         param("inline", inlineEntities);
         return this;
     }
 
     @Deprecated(forRemoval = true, since = "4.11.1")
     public void execute(Dictionary dictionary, ConsumerResponseHandler handler, Executor executor) throws InvalidRestRequestException, ClientRequestFailedException, IOException {
         // Parsing is handed to the given executor, and its IOException passes through
         // Guards.uncheckedR inside that task; failures in sending or reading the request are
         // still thrown here.
         long before = System.currentTimeMillis();
         try (HttpResponse response = executeRequest()) {
             byte[] bytes = response.inputStream().readAllBytes();
             // Timing example: a request started at 1000 ms, with the body read by 1250 and
             // parsing begun at 1300, gives retrieveTime 250 and parseQueueTime 50. The queue time
             // is taken when the parse starts, so it covers any wait in an executor.
             long retrievedAt = System.currentTimeMillis();
             ConsumerResponseParser responseParser = new ConsumerResponseParser(namespace, dictionary.getEntity(entity), service, handler); 
             executor.execute(() -> Guards.uncheckedR(() -> responseParser.parse(getUri(), bytes, retrievedAt - before, System.currentTimeMillis() - retrievedAt)));
         }
     }
     
     /**
      * Parses on the calling thread after the response is closed, which works because the body is
      * already fully in memory; parseQueueTime is then close to zero.
      */
     public void execute(Dictionary dictionary, ConsumerResponseHandler handler) throws InvalidRestRequestException, ClientRequestFailedException, IOException {
    	 long before = System.currentTimeMillis();
         try (HttpResponse response = executeRequest()) {
             byte[] bytes = response.inputStream().readAllBytes();
             long retrievedAt = System.currentTimeMillis();
             ConsumerResponseParser responseParser = new ConsumerResponseParser(namespace, dictionary.getEntity(entity), service, handler);
             Guards.uncheckedR(() -> responseParser.parse(getUri(), bytes, retrievedAt - before, System.currentTimeMillis() - retrievedAt));
         }
     }
    
     
     /**
      * Like execute with an executor, but an IOException from parsing is passed to
      * exceptionHandler inside the task. Other exceptions are not caught there, and failures in
      * sending or reading the request are still thrown to the caller.
      */
     public void executeAsync(Dictionary dictionary, ConsumerResponseHandler handler, Executor executor, Consumer<IOException> exceptionHandler) throws InvalidRestRequestException, ClientRequestFailedException, IOException {
    	 long before = System.currentTimeMillis();
         try (HttpResponse response = executeRequest()) {
             byte[] bytes = response.inputStream().readAllBytes();
             long retrievedAt = System.currentTimeMillis();
             // Entity lookup happens here on the calling thread, before the task is submitted.
             ConsumerResponseParser responseParser = new ConsumerResponseParser(namespace, dictionary.getEntity(entity), service, handler); 
             executor.execute(() -> {
				try {
					responseParser.parse(getUri(), bytes, retrievedAt - before, System.currentTimeMillis() - retrievedAt);
				} catch (IOException e) {
					exceptionHandler.accept(e);
				}
			});
         }
     }
}
