/*
 * Keeps an HTTP client, its response and the body stream together, so that a single close releases
 * all three. Callers read the stream through the getter and then close this object, for example
 * with try-with-resources.
 */
package com.dalsatro.n6platform.cloud.agent.container;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;

@AllArgsConstructor
public class ContainerLog implements AutoCloseable {
    private CloseableHttpClient httpClient;
    private CloseableHttpResponse httpResponse;
    @Getter
    private InputStream inputStream;

    @Override
    public void close() {
        IOUtils.closeQuietly(httpResponse, httpClient, inputStream);
    }

}
