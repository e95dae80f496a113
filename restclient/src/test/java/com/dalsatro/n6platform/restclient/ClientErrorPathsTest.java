/*
 * Drives the publish and retrieval clients through failure paths against the stub server from
 * StandInTestBase. The stub's failNext and user setup decide which error each request meets. Each
 * test then checks the HTTP code, the application error code or the login count that the client
 * reports.
 */
package com.dalsatro.n6platform.restclient;

import com.dalsatro.n6platform.restclient.exception.InvalidRestRequestException;
import com.dalsatro.n6platform.restclient.publish.N6PublishRestClient;
import com.dalsatro.n6platform.restclient.publish.PublishClientConfig;
import com.dalsatro.n6platform.restclient.publish.request.DeleteRequest;
import com.dalsatro.n6platform.restclient.retrieval.N6RetrievalRestClient;
import com.dalsatro.n6platform.restclient.retrieval.RetrievalClientConfig;
import com.dalsatro.n6platform.restclient.retry.RetryPolicies;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientErrorPathsTest extends StandInTestBase {

    @Test
    void errorBodyIsReadIntoTheException() {
        // Publishing to an entity the stub does not know gives 404 with ENTITY_NOT_FOUND, and the
        // error body names the entity.
        InvalidRestRequestException e = assertThrows(InvalidRestRequestException.class,
                () -> publish("Nope", "[{\"id\": \"X\"}]"));

        assertEquals(404, e.getHttpErrorCode());
        assertEquals("ENTITY_NOT_FOUND", e.getApplicationErrorCode());
        assertTrue(e.getErrorMessage().contains("Nope"));
    }

    @Test
    void serverErrorsAreRetriedOnlyUnderARetryPolicy() throws Exception {
        // Only these two clients carry a retry policy; the shared publish client has none.
        N6PublishRestClient retrying = publishClient(PublishClientConfig.newConfig(url, CredentialProvider.from("tester", "secret"))
                .retryPolicy(RetryPolicies.retryGivenTimesWithFixedDelayBackoff(2, 10)));
        N6RetrievalRestClient retrievingRetrying = retrievalClient(RetrievalClientConfig.newConfig(url, CredentialProvider.from("tester", "secret"))
                .retryPolicy(RetryPolicies.retryGivenTimesWithExponentionalBackoff(2, 10, 20)));
        publish("Company", "[{\"id\": \"C1\"}]");

        // failNext fails only the next request, so the client without retries surfaces the 503 at
        // once.
        stub.failNext(503, "UNAVAILABLE");
        InvalidRestRequestException e = assertThrows(InvalidRestRequestException.class,
                () -> publish.delete(DeleteRequest.newRequest(NS, "Company").entitiesId(List.of("C1")).build()));
        assertEquals(503, e.getHttpErrorCode());

        stub.failNext(503, "UNAVAILABLE");
        // Each retrying client gets past one injected 503, and its second attempt succeeds.
        assertTrue(retrievingRetrying.getMeta(NS).contains("Company"));
        stub.failNext(503, "UNAVAILABLE");
        retrying.delete(DeleteRequest.newRequest(NS, "Company").entitiesId(List.of("C1")).build());
        // Confirms the retried delete really removed C1.
        assertEquals(List.of(), latestIds("Company"));
    }

    @Test
    void blankUsernameSendsNoKey() throws Exception {
        // With a blank username no login is attempted; the request goes out without a key and gets
        // 401.
        N6PublishRestClient anonymous = publishClient(PublishClientConfig.newConfig(url, CredentialProvider.from("", "")));

        InvalidRestRequestException e = assertThrows(InvalidRestRequestException.class,
                () -> anonymous.delete(DeleteRequest.newRequest(NS, "Company").entitiesId(List.of("C1")).build()));

        assertEquals(401, e.getHttpErrorCode());
        assertEquals(0, stub.logins());
    }

    @Test
    void wrongPasswordIsReported() throws Exception {
        stub.addUser("tester", "secret");
        // A known user with the wrong password fails at login, and the client reports
        // INVALID_CREDENTIALS.
        N6PublishRestClient wrong = publishClient(PublishClientConfig.newConfig(url, CredentialProvider.from("tester", "wrong")));

        InvalidRestRequestException e = assertThrows(InvalidRestRequestException.class,
                () -> wrong.delete(DeleteRequest.newRequest(NS, "Company").entitiesId(List.of("C1")).build()));

        assertEquals(401, e.getHttpErrorCode());
        assertEquals("INVALID_CREDENTIALS", e.getApplicationErrorCode());
    }

    @Test
    void checkConnectionPingsThePublishUrl() throws Exception {
        // Port 1 on loopback is expected to have no listener, so the check should report not
        // connected instead of throwing.
        N6PublishRestClient unreachable = publishClient(PublishClientConfig.newConfig("http://127.0.0.1:1", CredentialProvider.from("tester", "secret")));

        assertTrue(publish.checkConnection().isConnected());
        assertFalse(unreachable.checkConnection().isConnected());
    }
}
