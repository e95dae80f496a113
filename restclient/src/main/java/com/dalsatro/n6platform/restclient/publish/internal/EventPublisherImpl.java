/*
 * Publishes event requests through a shared RestRequestExecutor, either on the caller's thread or
 * as a task on an executor service. Each outcome, with its elapsed milliseconds, is handed to a
 * ResponseAnalyzer. Given a parallelism count, the publisher creates its own pool and owns it.
 * Given a pool, it only borrows it. shutdown() shuts the pool down only when it was created here.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.publish.EventPublisher;
import com.dalsatro.n6platform.restclient.publish.RequestStatusListener;
import com.dalsatro.n6platform.restclient.publish.request.PublishEventRequest;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventPublisherImpl implements EventPublisher {
    private static final Logger logger = LoggerFactory.getLogger(EventPublisherImpl.class);
    private final RestRequestExecutor restRequestExecutor;
    private final ExecutorService executorService;
    private final ResponseAnalyzer responseAnalyzer;
    /**
     * True only for the pool built by defaultExecutorService. It decides whether shutdown() may
     * close the pool.
     */
    private final boolean inBuildExecutorService;

    EventPublisherImpl(RestRequestExecutor restRequestExecutor, int maxParallelRequests, ResponseAnalyzer responseAnalyzer) {
        this(restRequestExecutor, defaultExecutorService(maxParallelRequests), responseAnalyzer, true);
    }

    EventPublisherImpl(RestRequestExecutor restRequestExecutor, ExecutorService executorService, ResponseAnalyzer responseAnalyzer) {
        this(restRequestExecutor, executorService, responseAnalyzer, false);
    }

    EventPublisherImpl(RestRequestExecutor restRequestExecutor, ExecutorService executorService, ResponseAnalyzer responseAnalyzer, boolean inBuildExecutorService) {
        this.restRequestExecutor = restRequestExecutor;
        this.executorService = executorService;
        this.responseAnalyzer = responseAnalyzer;
        this.inBuildExecutorService = inBuildExecutorService;
    }

    @Override
    public void publishSync(PublishEventRequest request) throws ClientRequestFailedException, InvalidRestRequestException {
        // execute reports into this listener instead of returning a value. The listener's recorded
        // throwable and response are then handed to analyzeAndLog with the elapsed time.
        RequestStatusListenerImpl<PublishEventRequest> listener = new RequestStatusListenerImpl<>();
        long requestStartTime = System.currentTimeMillis();
        this.restRequestExecutor.execute(request, listener);
        // The tag here is "publishEvent", while the async path uses "publish". The numeric
        // argument is fixed at 0.
        this.responseAnalyzer.analyzeAndLog("publishEvent", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, 0, request::requestInfo, listener.getThrowable(), listener.getResponse());
    }

    @Override
    public void publishAsync(PublishEventRequest request, RequestStatusListener<PublishEventRequest> listener) {
        // The Future returned by submit is dropped, so the outcome surfaces only through the
        // caller's listener and the analyzer.
        executorService.submit(() -> {
            long requestStartTime = System.currentTimeMillis();
            try {
                this.restRequestExecutor.execute(request, listener);
                // The caller's listener collects the result. Its response is forwarded, and null
                // is passed as the throwable.
                this.responseAnalyzer.analyzeAndLog("publish", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, 0, request::requestInfo, null, listener.getResponse());
            } catch (Throwable t) {
                // Anything thrown by execute or by the first analyzeAndLog lands here. It is
                // logged and reported again with the throwable and the numeric argument set to 1.
                try {
                    logger.error("Rest Request failed ", t);
                    this.responseAnalyzer.analyzeAndLog("publish", request.getRequestId(), request.getNamespace(), request.getEntityName(), System.currentTimeMillis() - requestStartTime, 1, request::requestInfo, t, listener.getResponse());
                } catch (Throwable ne) {
                    // If reporting the failure itself throws, the new exception goes to the
                    // listener as not retryable, so it is not lost inside the pool task.
                    listener.onException(request, ne, false);
                }
            }
        });
    }

    @Override
    public void shutdown() {
        // A borrowed pool belongs to the caller and stays running.
        if (inBuildExecutorService) {
            executorService.shutdown();
        }
    }

    private static ExecutorService defaultExecutorService(int maxParallelRequests) {
        // The pool comes from ClientUtils, built from the requested parallelism and a label.
        return ClientUtils.executorService(maxParallelRequests, "Rest Event publisher");
    }

}
