package com.dalsatro.n6platform.cloud.agent.service;

/**
 * Requester functional class, executes a single request.
 *
 * @param <R> The return type.
 */
public interface ServiceOneRequestConsumer<R> {
    /**
     * Runs a single request against the given region and returns its result.
     */
    R consumeOnce(String region);
}
