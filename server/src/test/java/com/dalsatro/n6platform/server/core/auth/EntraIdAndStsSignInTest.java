/*
 * Checks web console sign-in by authorization code, and STS token issue through the /json
 * Authenticate command, against one sign-in server and one AWS endpoint shared by every test.
 * start seeds both secrets and starts the AWS endpoint. It then points the SDK at that endpoint
 * through system properties, and only after that builds the server and the request-signing caller;
 * stop undoes this in reverse. Codes and service tokens are signed here with HMAC256, so each test
 * can vary audience, roles, key and expiry.
 */
package com.dalsatro.n6platform.server.core.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.dalsatro.n6platform.stubs.aws.AwsStandIn;
import com.spglobal.authn.AuthNClient;
import com.spglobal.authn.InternalApiAuthNClient;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.dalsatro.n6platform.server.core.auth.SignInServer.roles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Web console sign-in with oauth2.entraid.enabled=true through the SSO client stand-in, and STS
 * tokens issued and validated through /json. The stand-ins read their keys from the AWS stand-in's
 * Secrets Manager: the application's {clientId, clientSecret} and the internal API key.
 */
class EntraIdAndStsSignInTest {

    /**
     * Equals secretTemplate with {ENV} filled in as dev, the environment the page check shows for
     * serverUriTemplate, so the server finds the application secret under this name.
     */
    static final String APP_SECRET = "n6/entraid-dev";
    static final String CLIENT_SECRET = "app-secret-1";
    static final String APP = "{\"clientId\":\"n6-wc-app\",\"clientSecret\":\"" + CLIENT_SECRET + "\"}";
    static final String API_SECRET = "internal-api-keypair-dev";
    static final String API_KEY = "api-key-1";
    /**
     * Audience of the codes: serverUriTemplate resolved for dev plus /callback; a code addressed
     * to another callback is refused.
     */
    static final String CALLBACK = "http://127.0.0.1:9/sso-dev/callback";
    /**
     * Region and fixed credentials that the AWS SDK reads from system properties, so the clients
     * in the server and the caller need nothing from the environment; stop clears them again.
     */
    static final Map<String, String> AWS_SDK = Map.of("aws.region", "us-east-1", "aws.accessKeyId", "test", "aws.secretAccessKey", "test");

    @TempDir
    static Path home;
    static AwsStandIn aws;
    static SignInServer server;
    static InternalApiAuthNClient caller;

    @BeforeAll
    static void start() throws Exception {
        aws = new AwsStandIn("us-east-1", "111122223333", null);
        aws.putSecret(APP_SECRET, APP);
        aws.putSecret(API_SECRET, API_KEY);
        aws.start(0);
        // Set after start, because the Secrets Manager endpoint is only known then, and before the
        // server and the caller are built.
        AWS_SDK.forEach(System::setProperty);
        System.setProperty("aws.endpointUrlSecretsManager", aws.getEndpoint());
        // The tests expect the viewer and operator groups to become WC_VIEW and WC_OPERATOR, and
        // acceptedRoles lets service tokens of role n6-batch sign in.
        server = new SignInServer(home, Map.of(
                "Server.webconsole.oauth2.enable", "true",
                "Server.webconsole.oauth2.entraid.enabled", "true",
                "Server.webconsole.oauth2.entraid.clientId", "n6-wc-app",
                "Server.webconsole.oauth2.entraid.serverUriTemplate", "http://127.0.0.1:9/sso-{ENV}",
                "Server.webconsole.oauth2.entraid.secretTemplate", "n6/entraid-{ENV}",
                "Server.webconsole.oauth2.entraid.viewerGroup", "N6.Viewer",
                "Server.webconsole.oauth2.entraid.operatorGroup", "N6.Operator",
                "Server.webconsole.oauth2.internalApi.acceptedRoles", "n6-batch"));
        // a calling service that shares the internal API key signs its STS requests with it
        caller = AuthNClient.buildInternalApiClient().selfIssuedTokenSetup("n6-dev", API_SECRET).build();
    }

    @AfterAll
    static void stop() throws Exception {
        // Runs in reverse order of start; the properties are cleared so that later test classes in
        // the same JVM do not inherit them.
        caller.close();
        server.close();
        aws.stop();
        AWS_SDK.keySet().forEach(System::clearProperty);
        System.clearProperty("aws.endpointUrlSecretsManager");
    }

    /** An authorization code as the sign-in service hands it back; roles null leaves the claim out. */
    static String code(String callback, String upn, List<String> roles) {
        // The audience has to match the callback the server expects, and the code lives for 60 s.
        JWTCreator.Builder code = JWT.create().withAudience(callback).withClaim("upn", upn)
                .withExpiresAt(Instant.now().plusSeconds(60));
        if (roles != null) {
            code.withClaim("roles", roles);
        }
        return code.sign(Algorithm.HMAC256(CLIENT_SECRET));
    }

    /**
     * The subject is role:session; a negative lifetime gives a token that has already expired,
     * e.g. -60 expired a minute ago.
     */
    static String serviceToken(String key, long lifetimeSeconds) {
        return JWT.create().withIssuer("n6-dev").withSubject("n6-batch:nightly")
                .withExpiresAt(Instant.now().plusSeconds(lifetimeSeconds)).sign(Algorithm.HMAC256(key));
    }

    static Object message(Map<?, ?> answer) {
        return answer.get("message");
    }

    @Test
    void codeIsExchangedAndTheRolesClaimGivesTheRoles() throws Exception {
        // The page carries serverUriTemplate with {ENV} resolved to dev.
        assertTrue(server.page().contains("serverUri: 'http://127.0.0.1:9/sso-dev', clientId: 'n6-wc-app', identifier: 'EntraID'"));

        // The expected username is the upn up to '@', and N6.Viewer maps to WC_VIEW alone.
        Map<?, ?> channel = server.create("code", code(CALLBACK, "jdoe@corp.example", List.of("N6.Viewer")), "redirectUri", "any");
        assertEquals("jdoe", channel.get("username"), channel.toString());
        assertEquals(List.of("WC_VIEW"), roles(channel));
        assertEquals("jdoe", server.create("accessToken", (String) channel.get("channelId")).get("username"));
    }

    @Test
    void codeForAnotherCallbackIsInvalidAuthorizationCode() throws Exception {
        // Audience of another environment's callback; the server answers with the expired-token
        // message.
        String code = code("http://127.0.0.1:9/sso-qa/callback", "jdoe@corp.example", List.of("N6.Viewer"));
        assertEquals("Token expired", message(server.create("code", code, "redirectUri", "any")));
    }

    @Test
    void unassignedUnprivilegedAndBadClientCredentialsAreNotAuthorized() throws Exception {
        // A code without a roles claim and one with an empty list are both refused; the auth log
        // must then hold a distinct exception name for each.
        assertEquals("Not Authorized", message(server.create("code", code(CALLBACK, "nobody@corp.example", null), "redirectUri", "any")));
        assertEquals("Not Authorized", message(server.create("code", code(CALLBACK, "norole@corp.example", List.of()), "redirectUri", "any")));
        // Without clientSecret in the stored secret even a valid code fails; finally restores APP
        // so the other tests, which share the server, can still sign in.
        aws.putSecret(APP_SECRET, "{\"clientId\":\"n6-wc-app\"}");
        try {
            assertEquals("Not Authorized", message(server.create("code", code(CALLBACK, "jdoe@corp.example", List.of("N6.Viewer")), "redirectUri", "any")));
        } finally {
            aws.putSecret(APP_SECRET, APP);
        }
        String errors = server.authLog(login()).toString();
        for (String refusal : List.of("UserNotAssignedToApplication", "InsufficientPrivilegeException", "InvalidUsernamePassword")) {
            assertTrue(errors.contains("com.spglobal.authn.exception." + refusal), refusal + " not logged: " + errors);
        }
    }

    @Test
    void stsTokenIsIssuedForASignedRequestAndLogsIn() throws Exception {
        // The caller signs a request for role n6-batch, session nightly; the issued token opens a
        // channel named role:session.
        Map<?, ?> issued = (Map<?, ?>) server.json("command", "Authenticate", "signature", caller.signStsRequest("n6-batch", "nightly"));
        Map<?, ?> channel = server.create("accessToken", (String) issued.get("accessToken"));
        assertEquals("n6-batch:nightly", channel.get("username"), channel.toString());
    }

    @Test
    void stsRequestMissingForeignOrExpiredIsRefused() throws Exception {
        // Missing, foreign-key and expired signatures each get their own message.
        assertEquals("Signature required", message((Map<?, ?>) server.json("command", "Authenticate")));
        String foreign = JWT.create().withClaim("role", "n6-batch").withClaim("session", "s").sign(Algorithm.HMAC256("other"));
        assertEquals("STS signature validation failed", message((Map<?, ?>) server.json("command", "Authenticate", "signature", foreign)));
        String expired = JWT.create().withClaim("role", "n6-batch").withClaim("session", "s")
                .withExpiresAt(Instant.now().minusSeconds(60)).sign(Algorithm.HMAC256(API_KEY));
        assertEquals("STS signature expired", message((Map<?, ?>) server.json("command", "Authenticate", "signature", expired)));
    }

    @Test
    void expiredOrForeignServiceTokenIsRefused() throws Exception {
        // The right key but expired gives the expired message; a live token under another key is
        // not authorized.
        assertEquals("Token expired", message(server.create("accessToken", serviceToken(API_KEY, -60))));
        assertEquals("Not Authorized", message(server.create("accessToken", serviceToken("other", 60))));
    }

    @Test
    void authLogRecordsEachLogin() throws Exception {
        // One code login and one STS exchange; the log must record both as Authorized, the login
        // with the operator's assigned role.
        String channelId = login();
        server.json("command", "Authenticate", "signature", caller.signStsRequest("n6-batch", "audit"));
        List<Map<?, ?>> log = server.authLog(channelId);
        assertTrue(log.stream().anyMatch(r -> "operator".equals(r.get("user")) && "Login".equals(r.get("action"))
                && "Authorized".equals(r.get("status")) && "WC_OPERATOR".equals(r.get("assignedRoles"))), log.toString());
        assertTrue(log.stream().anyMatch(r -> "n6-batch:audit".equals(r.get("user")) && "STS Token Exchange".equals(r.get("action"))
                && "Authorized".equals(r.get("status"))), log.toString());
    }

    /**
     * Signs in a user of the operator group and returns the channel id, used where a test needs a
     * channel to read the auth log.
     */
    static String login() throws Exception {
        return (String) server.create("code", code(CALLBACK, "operator@corp.example", List.of("N6.Operator")), "redirectUri", "any").get("channelId");
    }
}
