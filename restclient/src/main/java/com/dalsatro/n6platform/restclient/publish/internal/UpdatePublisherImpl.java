/*
 * Publishes entity requests through a RestRequestExecutor, either on the caller's thread or as
 * tasks on an executor, and keeps running totals of bytes, records and failures in atomics. Both
 * paths time each request and pass its outcome to the ResponseAnalyzer. An executor created here
 * from maxParallelRequests is stopped by shutdown(); one passed in is left running for its caller
 * to manage.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.ClientUtils;
import com.dalsatro.n6platform.restclient.exception.ClientRequestFailedException;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.exception.ResponseAnalyzer;
import com.dalsatro.n6platform.restclient.publish.RequestStatusListener;
import com.dalsatro.n6platform.restclient.publish.UpdatePublisher;
import com.dalsatro.n6platform.restclient.publish.request.PublishEntityRequest;
import com.dalsatro.n6platform.util.basic.Guards;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePublisherImpl implements UpdatePublisher {
	private static final Logger logger = LoggerFactory.getLogger(UpdatePublisherImpl.class);
	private final RestRequestExecutor restRequestExecutor;
	private final ExecutorService executorService;
	private final AtomicLong failedRequests = new AtomicLong();
	private final AtomicInteger recordCount = new AtomicInteger();
	private final AtomicLong bytesCount = new AtomicLong();
	/**
	 * True only for the executor created from maxParallelRequests; it tells shutdown() whether
	 * this instance must stop it.
	 */
	private final boolean inBuildExecutorService;
	private final ResponseAnalyzer responseAnalyzer;
	UpdatePublisherImpl(RestRequestExecutor restRequestExecutor, int maxParallelRequests,ResponseAnalyzer responseAnalyzer) {
		this(restRequestExecutor, defaultExecutorService(maxParallelRequests), true,responseAnalyzer);
	}

	UpdatePublisherImpl(RestRequestExecutor restRequestExecutor, ExecutorService executorService,ResponseAnalyzer responseAnalyzer) {
		this(restRequestExecutor, executorService, false,responseAnalyzer);
	}

	private UpdatePublisherImpl(RestRequestExecutor restRequestExecutor, ExecutorService executorService,
			boolean inBuildExecutorService,ResponseAnalyzer responseAnalyzer) {
		this.restRequestExecutor = restRequestExecutor;
		this.executorService = executorService;
		this.inBuildExecutorService = inBuildExecutorService;
		this.responseAnalyzer=responseAnalyzer;
	}

	@Override
	public void publishSync(PublishEntityRequest request, int recordCount)
			throws ClientRequestFailedException, InvalidRestRequestException {
		// A fresh listener per call collects this request's throwable and response, so they can be
		// handed to the analyzer after execute returns.
		RequestStatusListenerImpl<PublishEntityRequest> listener = new RequestStatusListenerImpl<>();
		long requestStartTime=System.currentTimeMillis();
		restRequestExecutor.execute(request, listener);
		responseAnalyzer.analyzeAndLog("publish",request.getRequestId(),request.getNamespace(),request.getEntityName(),System.currentTimeMillis()-requestStartTime, request.getDataSizeInBytes(),request::requestInfo,listener.getThrowable(),listener.getResponse());
		
		
		// The totals are updated only after analyzeAndLog returns, so if it throws, this request's
		// bytes and records are not counted.
		bytesCount.addAndGet(request.getDataSizeInBytes());
		this.recordCount.addAndGet(recordCount);
	}

	@Override
	public void publishAsync(PublishEntityRequest request, int recordCount,
			RequestStatusListener<PublishEntityRequest> requestStatusListener) {
		// The returned Future is discarded, so a failure reaches the outside only through the
		// catch below and the listener.
		executorService.submit(() -> {
			long requestStartTime=System.currentTimeMillis();
			try {
				restRequestExecutor.execute(request, requestStatusListener);
				// Records and bytes are counted only when execute returns without throwing.
				this.recordCount.addAndGet(recordCount);
				bytesCount.addAndGet(request.getDataSizeInBytes());
				
				responseAnalyzer.analyzeAndLog("publish",request.getRequestId(),request.getNamespace(),request.getEntityName(),System.currentTimeMillis()-requestStartTime, request.getDataSizeInBytes(),request::requestInfo,null,requestStatusListener.getResponse());
				
			} catch (Throwable t) {
	
				// On failure the analyzer receives the throwable. failedRequests grows only when
				// that analysis itself throws, and the listener is then told with retry false.
				try {
					logger.error("Rest Request failed ", t);
					responseAnalyzer.analyzeAndLog("publish",request.getRequestId(),request.getNamespace(),request.getEntityName(),System.currentTimeMillis()-requestStartTime, request.getDataSizeInBytes(),request::requestInfo,t,requestStatusListener.getResponse());
				} catch (Throwable ne) {
					failedRequests.incrementAndGet();
					requestStatusListener.onException(request, ne, false);
				}
			}
		});
	}

	@Override
	public String getPublisherId() {
		return restRequestExecutor.getClientConfig().getPublishUrl();
	}

	@Override
	public void shutdown() {
		if (inBuildExecutorService) {
			executorService.shutdown();
			// wait until all submitted requests have finished
			while (!Guards.uncheckedC(() -> {
				try {
					return executorService.awaitTermination(1, TimeUnit.SECONDS);
				} catch (Throwable e) {
					throw rethrow(e);
				}
			}))
				;
		}
	}

	public long getFailedRequests() {
		return failedRequests.get();
	}

	public long getRecordCount() {
		return recordCount.get();
	}

	public long getBytesCount() {
		return bytesCount.get();
	}

	private static ExecutorService defaultExecutorService(int maxParallelRequests) {
		return ClientUtils.executorService(maxParallelRequests, "Rest publisher ");
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
