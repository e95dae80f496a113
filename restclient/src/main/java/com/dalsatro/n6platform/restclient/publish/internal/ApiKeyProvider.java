/*
 * Obtains an API key by posting credentials from a CredentialProvider to the service's /apikey
 * endpoint, and caches it with its fetch time until it is older than fourteen minutes or is reset.
 * get checks for a non-blank username, then generate returns the cached key or, under the object's
 * lock, fetches a new one through requestKey. renew and renewAndGet drop the cache so the next
 * read fetches again, and invalidateApiKey logs the cached key out and drops it only when the
 * logout answers 200.
 */
package com.dalsatro.n6platform.restclient.publish.internal;

import com.dalsatro.n6platform.restclient.AuthorizationHeader;
import com.dalsatro.n6platform.restclient.Credential;
import com.dalsatro.n6platform.restclient.CredentialProvider;
import com.dalsatro.n6platform.restclient.HttpContentResponse;
import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.retry.Retry;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class ApiKeyProvider {
    private final HttpClient httpClient;
    private final String serviceUrl;
    private final CredentialProvider credentialProvider;
    private final String loginAs;
    private final int requestTimeout;
    private final boolean oauth;

    /**
     * Shared by all threads; null means no key has been fetched yet, or the cache was reset by
     * renew, renewAndGet or a successful logout.
     */
    private final AtomicReference<TimedKey> timedKey = new AtomicReference<>();

    public ApiKeyProvider(HttpClient httpClient, String serviceUrl,
                          CredentialProvider credentialProvider, String loginAs, int requestTimeout, boolean oauth) {
        this.httpClient = httpClient;
        this.serviceUrl = serviceUrl;
        this.credentialProvider = credentialProvider;
        this.loginAs = loginAs;
        this.requestTimeout = requestTimeout;
        this.oauth = oauth;
    }

    /**
     * Returns null without any request when there is no credential provider or its non-refreshed
     * credential has a blank username.
     */
    public String get() {
        if(this.credentialProvider == null)
            return null;
        String username = this.credentialProvider.get(false).getUsername();
        if (StringUtils.isBlank(username))
            return null;
        return generate();
    }

    public void renew() {
        timedKey.set(null);
    }

    /**
     * Clears the cache before get, so unless get returns null early this always asks the server
     * for a new key.
     */
    public String renewAndGet() {
        timedKey.set(null);
        return get();
    }

    private String generate() {
        TimedKey apiKey = timedKey.get();
        // The unlocked read serves a fresh key cheaply; the second check inside the lock stops
        // threads that waited on it from each fetching another key after the first one stored it.
        if (apiKey == null || apiKey.expired()) {
            synchronized (this) {
                apiKey = timedKey.get();
                if (apiKey == null || apiKey.expired()) {
                    // Starts false so the first attempt uses the current credentials; the failure
                    // handler given to Retry.once sets it, so any further call of the supplier
                    // asks for refreshed credentials.
                    AtomicBoolean refresh = new AtomicBoolean();
                    apiKey = Retry.once("requestApiKey", () -> {
                        try {
                            return requestKey(refresh.get());
                        } catch (Throwable t) {
                            // requestKey throws checked exceptions the supplier cannot declare;
                            // sneakyThrow rethrows the original unchanged, and its
                            // RuntimeException return type only lets this compile as a throw.
                            throw sneakyThrow(t);
                        }
                    }, e -> refresh.set(true));
                    timedKey.set(apiKey);
                }
            }
        }
        return apiKey.apiKey;
    }

    private TimedKey requestKey(boolean refreshCredentials) throws Exception {
        final Credential credential = credentialProvider.get(refreshCredentials);
        final Request request = httpClient.newRequest(serviceUrl + "/apikey")
                .method(HttpMethod.POST)
                .timeout(requestTimeout, TimeUnit.MILLISECONDS)
                .headers(h -> h.add("accept", "application/json").add("accept-encoding", "utf"))
                .param("username", credential.getUsername())
                .param("password", credential.getPassword());

        if (StringUtils.isNotBlank(loginAs)) {
            request.param("loginas", loginAs);
        }

        if(this.oauth) {
            request.param("oauth", "true");
        }

        final ContentResponse response = request.send();
        final int status = response.getStatus();
        // Only 200 counts as success: the whole body becomes the key, stamped with the current
        // time; any other status throws with the status and body.
        if (status == HttpStatus.OK_200) {
            return new TimedKey(response.getContentAsString(), System.currentTimeMillis());
        }
        throw new InvalidRestRequestException(status, new HttpContentResponse(response, response.getContent()));
    }

    public void invalidateApiKey() throws Exception {
        if (this.timedKey.get() != null) {
            synchronized (this) {
                // Checked again under the lock, so a caller that waited here after a successful
                // logout sees the cleared cache and sends nothing.
                if (this.timedKey.get() != null) {
                    String apiKey = this.timedKey.get().apiKey;
                    final Request request = httpClient
                            .newRequest(serviceUrl + "/apikey/logout")
                            .method(HttpMethod.POST)
                            .timeout(requestTimeout, TimeUnit.MILLISECONDS);
                    AuthorizationHeader.add(request, apiKey);

                    final ContentResponse response = request.send();
                    final int statusCode = response.getStatus();
                    if (statusCode != HttpStatus.OK_200) {
                        throw new InvalidRestRequestException(statusCode, new HttpContentResponse(response, response.getContent()));
                    }
                    // Cleared only after a 200 logout; on any other status the exception leaves
                    // the cached key in place.
                    this.timedKey.set(null);
                }
            }
        }
    }

    // Rethrows a checked exception from a lambda without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static class TimedKey {
        /**
         * Example: a key created at time T is still served at T plus 14 minutes and counts as
         * expired from one millisecond later.
         */
        private static final long EXPIRE_AFTER = TimeUnit.MINUTES.toMillis(14);

        private final String apiKey;
        private final long createdOn;

        TimedKey(String apiKey, long createdOn) {
            this.apiKey = apiKey;
            this.createdOn = createdOn;
        }

        public boolean expired() {
            return apiKey == null || System.currentTimeMillis() - createdOn > EXPIRE_AFTER;
        }
    }
}
