/*
 * Starts one server for the whole class with OAuth2 sign-in on, then signs in with JWTs made by
 * token. Each test creates a channel from a code or an access token and checks either the
 * channel's user and roles or the failure message. The messages differ by cause, so the tests also
 * pin down which check refuses which token. The server is shared by all tests, so each builds its
 * own tokens and relies on no other test's channel.
 */
package com.dalsatro.n6platform.server.core.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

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
 * Web console sign-in with Server.webconsole.oauth2.enable=true through the U6 client stand-in,
 * whose tokens are signed with the U6 server URI.
 */
class U6SignInTest {

    /**
     * Both the configured serverUri and the HMAC key that valid tokens are signed with.
     */
    static final String U6 = "http://127.0.0.1:9/u6";

    @TempDir
    static Path home;
    static SignInServer server;
    static String callback;

    @BeforeAll
    static void start() throws Exception {
        server = new SignInServer(home, Map.of(
                "Server.webconsole.oauth2.enable", "true",
                "Server.webconsole.oauth2.serverUri", U6,
                "Server.webconsole.oauth2.clientId", "n6-webconsole",
                "Server.webconsole.oauth2.idpIdentifier", "corp-idp",
                "Server.webconsole.oauth2.viewerGroup", "n6-viewers",
                "Server.webconsole.oauth2.operatorGroup", "n6-operators"));
        // Sent as the redirect URI, and so the audience a valid code must carry.
        callback = server.base + "/server";
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** What the U6 server hands back: a code for a redirect URI, or (aud = client id) an access token. */
    static String token(String key, String audience, String email, long lifetimeSeconds, String... groups) {
        // Audience, email and expiry are always set; a negative lifetime puts the expiry in the
        // past.
        JWTCreator.Builder token = JWT.create().withAudience(audience).withClaim("email", email)
                .withExpiresAt(Instant.now().plusSeconds(lifetimeSeconds));
        // The groups claim is left out entirely when no group is given.
        if (groups.length > 0) {
            token.withClaim("groups", List.of(groups));
        }
        // HMAC256 with the key text as secret, so the server accepts the token only when it checks
        // with the same text.
        return token.sign(Algorithm.HMAC256(key));
    }

    @Test
    void consoleSendsToU6AndTheCallbackCodeThenTheAccessTokenLogIn() throws Exception {
        // The browser learns from the page where to go to sign in.
        assertTrue(server.page().contains("serverUri: '" + U6 + "'"), "the page names the U6 server to sign in at");

        // A code is a token whose audience is the redirect URI it was issued for; the test expects
        // the user name to be the email's part before '@' and the operator group to map to
        // WC_OPERATOR.
        Map<?, ?> channel = server.create("code", token(U6, callback, "jdoe@corp.example", 60, "n6-operators"), "redirectUri", callback);
        assertEquals("jdoe", channel.get("username"), channel.toString());
        assertEquals(List.of("WC_OPERATOR"), roles(channel));

        // The channel id is then accepted as an access token and gives back the same channel and
        // user.
        Map<?, ?> again = server.create("accessToken", (String) channel.get("channelId"));
        assertEquals("jdoe", again.get("username"));
        assertEquals(channel.get("channelId"), again.get("channelId"));
    }

    @Test
    void codeForAnotherRedirectUriIsRefused() throws Exception {
        // The audience names a redirect URI other than the one sent with the code.
        String code = token(U6, server.base + "/elsewhere", "jdoe@corp.example", 60, "n6-operators");
        assertEquals("Invalid credentials", server.create("code", code, "redirectUri", callback).get("message"));
    }

    @Test
    void tokenOfAnotherU6ServerIsRefused() throws Exception {
        // Signed with another key, so the signature check fails; this and a wrong audience answer
        // the same message.
        String token = token("http://127.0.0.1:9/other", "n6-webconsole", "jdoe@corp.example", 60, "n6-operators");
        assertEquals("Invalid credentials", server.create("accessToken", token).get("message"));
    }

    @Test
    void expiredTokenIsRefused() throws Exception {
        // Valid apart from its expiry, so the message tells expiry apart from bad credentials.
        String token = token(U6, "n6-webconsole", "jdoe@corp.example", -60, "n6-operators");
        assertEquals("Token expired", server.create("accessToken", token).get("message"));
    }

    @Test
    void userOfNoConfiguredGroupIsNotAuthorized() throws Exception {
        // A valid token whose only group is neither the viewer nor the operator group.
        String token = token(U6, "n6-webconsole", "guest@corp.example", 60, "guests");
        assertEquals("Not Authorized", server.create("accessToken", token).get("message"));
    }
}
