/*
 * Sends HTTP GET, POST, PUT, PATCH and DELETE requests and turns the responses into strings,
 * JSON-mapped lists or nothing, failing on any status outside 200–299. Each call builds its own
 * Apache HttpClient via createHttpClient and closes it when the call ends, so no connections are
 * reused between calls. Most calls run inside retryExecute, which repeats a failing request with a
 * growing pause. The PUT call and GET calls made with retry false run once. Request and response
 * JSON both go through one ObjectMapper made at construction.
 */
package com.dalsatro.n6platform.cloud.agent.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.util.ObjectMapperFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;

import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPatch;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpMessage;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.message.StatusLine;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * Guice keeps one instance of this class, so the retry settings changed through the setters apply
 * to every caller that shares it.
 */
@Singleton
public class HttpRequestExecutorImpl implements HttpRequestExecutor {

    /**
     * Despite the name, this is used as the pooled connection's time-to-live in createHttpClient,
     * not as a connect timeout.
     */
    private static final long REQUEST_CONNECTION_TIMEOUT = 10000L;
    /**
     * Socket read timeout in milliseconds, so a request fails if no data arrives for 30 seconds.
     */
    private static final int REQUEST_SOCKET_TIMEOUT = 30000;
    /**
     * With the defaults of 5000 ms, multiplier 2 and 6 attempts, the pauses before attempts 2 to 6
     * are 5, 10, 20, 40 and 80 seconds, which is 155 seconds of sleep in the worst case.
     */
    private final static int RETRY_SLEEP_INTERVAL_MS = 5000;
    private final static int RETRY_SLEEP_INTERVAL_MULTIPLIER = 2;
    private final static int RETRY_MAX_ATTEMPTS = 6;

    private final ObjectMapper objectMapper;

    /**
     * Read freshly by each retryExecute call, so a change affects only later calls.
     */
    @Setter
    private int retryIntervalMs = RETRY_SLEEP_INTERVAL_MS;

    @Setter
    private int retrySleepIntervalMultiplier = RETRY_SLEEP_INTERVAL_MULTIPLIER;

    @Setter
    private int retryMaxAttempts = RETRY_MAX_ATTEMPTS;

    @Inject
    public HttpRequestExecutorImpl(ObjectMapperFactory objectMapperFactory) {
        // Created once and shared by the JSON writes for POST and PATCH and the JSON list reads
        // for GET.
        this.objectMapper = objectMapperFactory.create();
    }

    @Override
    public <T> List<T> executeHttpGetRequest(String url, Map<String, String> params, Class<T> tClass) {
        // Expects a JSON array in the body, mapped element by element to tClass. A bad status, bad
        // URL or unreadable body counts as a failed attempt and is retried.
        return retryExecute(() -> {
            try (CloseableHttpClient httpClient = createHttpClient()) {
                URIBuilder uriBuilder = new URIBuilder(url);
                if (params != null) {
                    // setParameter replaces any earlier value for the same name, so each map key
                    // becomes exactly one query parameter.
                    params.forEach(uriBuilder::setParameter);
                }
                HttpGet getRequest = new HttpGet(uriBuilder.build());
                return httpClient.execute(getRequest, response -> handleHttpGetResponse(response, tClass));
            }
        });
    }

    @Override
    public void executeHttpPostRequest(String url) {
        retryExecute(() -> {
            try (CloseableHttpClient httpClient = createHttpClient()) {
                HttpPost postRequest = new HttpPost(url);
                // The handler checks the status while the response is still open, so a non-2xx
                // reply throws inside execute and triggers a retry.
                HttpResponse response = httpClient.execute(postRequest, response1 -> {
                    checkResponseCode(response1);
                    return response1;
                });
                checkResponseCode(response);
                return null;
            }
        });
    }

    @Override
    public void executeHttpPostRequest(String url, Map<String, String> params) {
        retryExecute(() -> {
            try (CloseableHttpClient httpClient = createHttpClient()) {
                HttpPost postRequest = new HttpPost(url);
                if (params != null) {
                    // Sent as application/x-www-form-urlencoded with UTF-8 encoding. With null
                    // params the POST has no body.
                    postRequest.setEntity(new UrlEncodedFormEntity(requestParams(params), StandardCharsets.UTF_8));
                }
                HttpResponse response = httpClient.execute(postRequest, response1 -> {
                    checkResponseCode(response1);
                    return response1;
                });
                checkResponseCode(response);
                return null;
            }
        });
    }

    @Override
    public <T> void executeHttpPostRequest(String url, List<T> objects) {
        retryExecute(() -> {
            try (CloseableHttpClient httpClient = createHttpClient()) {
                HttpPost postRequest = new HttpPost(url);
                if (objects != null) {
                    // The whole list is serialized as one JSON array. With a null list the POST
                    // has no body.
                    StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(objects), ContentType.APPLICATION_JSON);
                    postRequest.setEntity(requestEntity);
                }
                httpClient.execute(postRequest, response1 -> {
                    checkResponseCode(response1);
                    return response1;
                });
                return null;
            }
        });
    }

    @Override
    public String executeHttpPutRequest(String url, Map<String, String> headers) {
        // Runs once without retry. IO and URI errors are wrapped in IllegalStateException, and the
        // PUT carries only headers, no body.
        try (CloseableHttpClient httpClient = createHttpClient()){
            URIBuilder uriBuilder = new URIBuilder(url);
            HttpPut putRequest = new HttpPut(uriBuilder.build());
            addHeaders(putRequest, headers);

            // Always strips line breaks from the returned body.
            return httpClient.execute(putRequest, r -> readStringResponse(r, true));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void addHeaders(HttpMessage httpRequest, Map<String, String> headers) {
        if (headers != null) {
            // addHeader appends rather than replaces, so a header the request already has would be
            // sent twice.
            headers.forEach(httpRequest::addHeader);
        }
    }

    @Override
    public String executeHttpGetRequest(String url) {
        // Defaults to retrying and stripping line breaks.
        return executeHttpGetRequest(url, true, true);
    }

    @Override
    public String executeHttpGetRequest(String url, boolean retry, boolean stripNewLines) {
        return executeHttpGetRequest(url, null, retry, stripNewLines);
    }

    @Override
    public String executeHttpGetRequest(String url, Map<String, String> headers) {
        // Unlike the URL-only form, this one does not retry but still strips line breaks.
        return executeHttpGetRequest(url, headers, false, true);
    }

    @Override
    public String executeHttpGetRequest(String url, Map<String, String> headers, boolean retry, boolean stripNewLines) {
        // Both branches build the same request. Only the retry path repeats it on failure and
        // wraps the last failure in IllegalStateException.
        if (retry) {
            return retryExecute(() -> {
                try (CloseableHttpClient httpClient = createHttpClient()){
                    URIBuilder uriBuilder = new URIBuilder(url);
                    HttpGet getRequest = new HttpGet(uriBuilder.build());
                    addHeaders(getRequest, headers);

                    return httpClient.execute(getRequest, r -> readStringResponse(r, stripNewLines));
                }
            });
        }

        // Single attempt. Only IOException and URISyntaxException are wrapped here.
        try (CloseableHttpClient httpClient = createHttpClient()){
            URIBuilder uriBuilder = new URIBuilder(url);
            HttpGet getRequest = new HttpGet(uriBuilder.build());
            addHeaders(getRequest, headers);

            return httpClient.execute(getRequest, r -> readStringResponse(r, stripNewLines));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void executeHttpDeleteRequest(String url) {
        retryExecute(() -> {
            try (CloseableHttpClient httpClient = createHttpClient()) {
                HttpDelete deleteRequest = new HttpDelete(url);
                // The DELETE carries no body, and only the status is checked.
                httpClient.execute(deleteRequest, response1 -> {
                    checkResponseCode(response1);
                    return response1;
                });
                return null;
            }
        });
    }

    @Override
    public <T> void executePatchRequest(String url, T patch) {
        retryExecute(() -> {
            try (CloseableHttpClient httpClient = createHttpClient()) {
                HttpPatch patchRequest = new HttpPatch(url);
                // The patch object is sent as its JSON form. A null patch is written by Jackson as
                // the literal null.
                StringEntity requestEntity = new StringEntity(objectMapper.writeValueAsString(patch), ContentType.APPLICATION_JSON);
                patchRequest.setEntity(requestEntity);

                httpClient.execute(patchRequest, response1 -> {
                    checkResponseCode(response1);
                    return response1;
                });
                return null;
            }
        });
    }


    /**
     *
     * Runs a callable up to retryMaxAttempts times and returns on success, or throws an IllegalStateException containing the exception thrown during the final attempt. Also
     * stops retrying and throws an IllegalStateException if the thread is interrupted.
     *
     * @param callable  Callable supplying logic to be executed
     * @param <T> Type of returned object
     * @return result of the callable
     **/
    private <T> T retryExecute(Callable<T> callable) {
        // Stays null until an attempt fails, and decides whether the next attempt sleeps first.
        Exception lastException = null;
        int attempt = 1;
        int retrySleepMs = retryIntervalMs;
        // If retryMaxAttempts is zero or less, no attempt runs and the thrown
        // IllegalStateException has a null cause.
        while (attempt <= retryMaxAttempts) {
            try {
                if (lastException != null ) {
                    // The sleep is inside the try, so an interrupt during the pause is caught
                    // below like one raised by the callable.
                    Thread.sleep(retrySleepMs);
                    // Grows geometrically: 5000, then 10000, then 20000 ms with the defaults.
                    retrySleepMs *= retrySleepIntervalMultiplier;
                }
                return callable.call();
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // callers can still see it. The loop then stops without further attempts.
                    Thread.currentThread().interrupt();
                    break;
                }
                lastException = e;
                attempt++;
            }
        }
        // The cause is the failure from the last attempt. After an interrupt it is the failure
        // before it, or null if the very first attempt was interrupted.
        throw new IllegalStateException(lastException);
    }

    private List<NameValuePair> requestParams(Map<String, String> params) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        if (params == null) {
            return  nameValuePairs;
        }
        // Map iteration order decides the order of the form fields in the body.
        params.forEach((k,v) -> nameValuePairs.add(new BasicNameValuePair(k, v)));

        return nameValuePairs;
    }

    private void checkResponseCode(HttpResponse response) {
        final int statusCode = response.getCode();
        // Only 2xx counts as success. A 3xx such as 304 is treated as an error, and the message
        // carries the status line, for example "HTTP/1.1 404 Not Found".
        if (statusCode < 200 || statusCode > 299) {
            throw new RuntimeException("Error in HTTP response: " + new StatusLine(response));
        }
    }

    @SneakyThrows
    @Override
    public CloseableHttpClient createHttpClient() {
        // uses the platform's default trust material
        SSLContext sslContext = SSLContexts.createDefault();

        // the hostname is verified with the default verifier
        final TlsSocketStrategy defaultClientTlsStrategy = new DefaultClientTlsStrategy(sslContext);

        // @SneakyThrows lets checked exceptions from building the SSL context pass without being
        // declared. Callers own the returned client and must close it.
        return HttpClients.custom()
                .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                        .setTlsSocketStrategy(defaultClientTlsStrategy)
                        .setDefaultSocketConfig(
                                SocketConfig.custom()
                                        .setSoTimeout(Timeout.ofMilliseconds(REQUEST_SOCKET_TIMEOUT))
                                        .build()
                        )
                        .setDefaultConnectionConfig(
                                ConnectionConfig.custom()
                                        .setTimeToLive(TimeValue.ofMilliseconds(REQUEST_CONNECTION_TIMEOUT))
                                        .build()
                        )
                        .build()
                )
                .build();
    }

    private String readStringResponse(ClassicHttpResponse response, boolean stripNewLines) throws IOException {
        checkResponseCode(response);
        HttpEntity responseHttpEntity = response.getEntity();
        StringBuilder responseString = new StringBuilder();
        // No charset is given to the reader, so the body is decoded with the platform default
        // charset.
        BufferedReader buffer = new BufferedReader(new InputStreamReader(responseHttpEntity.getContent()));
        String line;
        // readLine drops each line terminator, whether \n, \r or \r\n. For the body "a\r\nb",
        // stripping gives "ab", and keeping lines gives "a\nb\n" with a trailing newline added.
        while ((line = buffer.readLine()) != null) {
            if (stripNewLines) {
                responseString.append(line);
            } else {
                responseString.append(line).append("\n");
            }
        }
        return responseString.toString();
    }

    private <T> List<T> handleHttpGetResponse(ClassicHttpResponse response, Class<T> tClass) {
        try {
            checkResponseCode(response);
            HttpEntity responseHttpEntity = response.getEntity();
            InputStream content = responseHttpEntity.getContent();
            // Builds a List<tClass> type so Jackson maps each array element to tClass, not to a
            // generic map. Any error, including a bad status, is rethrown as RuntimeException.
            return objectMapper.readValue(content, objectMapper.getTypeFactory().constructCollectionType(List.class, tClass));
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }
}
