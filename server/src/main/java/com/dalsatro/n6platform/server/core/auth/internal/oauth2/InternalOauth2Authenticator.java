/*
 * Authenticates web console requests with bearer tokens, either taken directly from the request or
 * obtained by exchanging an authorization code. Construction registers the operator and viewer
 * roles with their configured groups. authenticate reads the token's issuer before verification to
 * choose a path. Service-issuer tokens are validated by the internal API client and authorized
 * without a role check. Other tokens are verified by the SSO client, their group claim is mapped
 * to permissions through the registry, and the result is checked against the roles the request
 * requires. The finally block writes every outcome, including early returns and handled
 * exceptions, to the auth log.
 */
package com.dalsatro.n6platform.server.core.auth.internal.oauth2;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.annotations.VisibleForTesting;
import com.ihsmarkit.u6.client.utils.ObjectUtils;
import com.dalsatro.n6platform.server.core.auth.AuthPermission;
import com.dalsatro.n6platform.server.core.auth.AuthPermissionRegistry;
import com.dalsatro.n6platform.server.core.auth.AuthRequest;
import com.dalsatro.n6platform.server.core.auth.AuthResult;
import com.dalsatro.n6platform.server.core.auth.Authenticator;
import com.dalsatro.n6platform.server.core.auth.DefaultAuthPermission;
import com.dalsatro.n6platform.server.core.auth.internal.AuthLogRecord;
import com.dalsatro.n6platform.server.core.auth.internal.AuthNConfig;
import com.dalsatro.n6platform.server.core.auth.internal.InternalApiAuthProperties;
import com.dalsatro.n6platform.server.core.auth.internal.WebConsoleRole;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.spglobal.authn.ExchangeResponse;
import com.spglobal.authn.exception.InsufficientPrivilegeException;
import com.spglobal.authn.exception.InvalidAuthorizationCode;
import com.spglobal.authn.exception.InvalidUsernamePassword;
import com.spglobal.authn.exception.UserNotAssignedToApplication;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public class InternalOauth2Authenticator implements Authenticator {

    /**
     * User-name claims are tried in the order name, upn, unique_name.
     */
    @VisibleForTesting
    static final String CLAIM_NAME = "name";
    @VisibleForTesting
    static final String CLAIM_UPN = "upn";
    @VisibleForTesting
    static final String CLAIM_UNIQUE_NAME = "unique_name";

    /**
     * Service tokens carry their service id in sub.
     */
    @VisibleForTesting
    static final String CLAIM_SUB = "sub";

    private final AuthPermissionRegistry authPermissionRegistry;
    private final Oauth2ClientDependency clientDependency;
    private final ServerInfoProvider serverInfoProvider;
    private final ContentLog<AuthLogRecord> authLog;
    private final EntraIdOauth2AuthenticatorConfiguration configuration;
    private final AuthNConfig authNConfig;
    private final InternalApiAuthProperties internalApiAuthProperties;

    public InternalOauth2Authenticator(ContentLog<AuthLogRecord> authLog,
                                       Oauth2ClientDependency oauth2ClientDependency,
                                       AuthPermissionRegistry authPermissionRegistry,
                                       ServerInfoProvider serverInfoProvider,
                                       EntraIdOauth2AuthenticatorConfiguration configuration,
                                       AuthNConfig authNConfig,
                                       InternalApiAuthProperties internalApiAuthProperties) {

        this.clientDependency = oauth2ClientDependency;
        this.authPermissionRegistry = authPermissionRegistry;
        this.authLog = authLog;
        this.serverInfoProvider = serverInfoProvider;
        this.configuration = configuration;
        this.authNConfig = authNConfig;
        this.internalApiAuthProperties = internalApiAuthProperties;

        // The registry keeps one entry per role, so constructing a second authenticator merges its
        // groups into the existing entries instead of adding roles.
        authPermissionRegistry.register(new DefaultAuthPermission(
            WebConsoleRole.OPERATOR,
            configuration.getOperatorGroup(),
            "/server/images/operation.png"
        ));

        authPermissionRegistry.register(new DefaultAuthPermission(
            WebConsoleRole.VIEW,
            configuration.getViewerGroup(),
            "/server/images/ldap.png"));
    }

    @Override
    public AuthResult authenticate(final AuthRequest authRequest) {
        // A null status means nothing has been decided yet. logRequest logs a null status as
        // "Internal error", and only "Authorized" makes the result succeed.
        String status = null;
        Exception err = null;
        String username = null;

        // mapRolesAndPermissions fills these sets in place. They stay empty for service tokens and
        // for failures that happen before mapping.
        Set<String> roles = new HashSet<>();
        Set<String> groups = new HashSet<>();
        Set<AuthPermission> userPermissions = new HashSet<>();
        String accessToken = null;
        try {
            // Code exchange is chosen when both code and redirect URI are present, even if a token
            // is also supplied. A code without a redirect URI falls through to the token check.
            // The redirect URI is only tested for presence; the exchange uses the callback built
            // from configuration.
            if (authRequest.getAuthorizationCode() != null && authRequest.getRedirectUri() != null) {
                accessToken = getAccessToken(authRequest.getAuthorizationCode());
            } else if (authRequest.getAccessToken() != null) {
                accessToken = authRequest.getAccessToken();
            } else if (authRequest.getUserName() != null && authRequest.getPassword() != null) {
                clientDependency.raiseOkay();
                AuthResult authResult = AuthResult.failed("Login/password authentication is not supported.");
                status = authResult.getReason();
                username = authRequest.getUserName();
                return authResult;
            } else {
                clientDependency.raiseOkay();
                AuthResult authResult = AuthResult.failed("Invalid authentication request.");
                status = authResult.getReason();
                return authResult;
            }

            // decode only parses the token, and the issuer it exposes is unverified. A malformed
            // token throws JWTDecodeException, a JWTVerificationException, which is reported as
            // "Not Authorized".
            DecodedJWT decodedJWT = JWT.decode(accessToken);

            final DecodedJWT verifiedJwt;
            // Service tokens are authorized on validation alone: the request's required roles are
            // not checked and no roles are recorded.
            if (isServiceToken(decodedJWT)) {
                verifiedJwt = validateServiceToken(accessToken);
                username = getServiceUserName(verifiedJwt);
                status = "Authorized";
            } else {
                verifiedJwt = validateUserToken(accessToken);
                username = getUsername(verifiedJwt);
                mapRolesAndPermissions(verifiedJwt, groups, roles, userPermissions);
                // Example: required {"WC_OPERATOR"} with groups that map only to WC_VIEW gives
                // "Not Authorized". A null or empty requirement gives "Authorized".
                status = hasRequiredRoles(authRequest.getAuthRoles(), userPermissions) ? "Authorized" : "Not Authorized";
            }
            clientDependency.raiseOkay();
        } catch (InvalidAuthorizationCode | TokenExpiredException aex) {
            err = aex;
            status = "Token expired";
            clientDependency.raiseOkay();
        } catch (InvalidUsernamePassword | InsufficientPrivilegeException | UserNotAssignedToApplication | JWTVerificationException e) {
            err = e;
            status = "Not Authorized";
            clientDependency.raiseOkay();
        } catch (Exception e) {
            err = e;
            status = "Internal error";
        } finally {
            // This also runs for the early returns, so rejected requests are logged; the username
            // may be null here.
            logRequest(authRequest, username, status, roles, err);
        }

        // Failed results still carry the groups, roles, permissions and token gathered before the
        // failure.
        boolean isAuthorized = Objects.equals("Authorized", status);
        return new AuthResult(isAuthorized, status, groups, roles, userPermissions, username, accessToken);
    }

    /**
     * The callback is the template with the lowercased environment substituted, plus "/callback",
     * e.g. "console-{ENV}" with "DEV" gives "console-dev/callback".
     */
    private String getAccessToken(String authorizationCode) {
        String authCallbackUrl = configuration.getServerUriTemplate().get()
            .replace("{ENV}", serverInfoProvider.getEnvironment().get().toLowerCase()) + "/callback";
        ExchangeResponse tokens = authNConfig.getInternalSsoClient().exchangeAuthorizationCode(authCallbackUrl, authorizationCode);

        return tokens.accessToken();
    }

    /**
     * This is a plain string comparison on the unverified issuer, and a token with no issuer is
     * treated as a user token.
     */
    private boolean isServiceToken(DecodedJWT token) {
        return Objects.equals(token.getIssuer(),
            internalApiAuthProperties.getServiceTokenIssuerName());
    }

    private DecodedJWT validateServiceToken(String token) {
        return authNConfig.getInternalApiAuthnClient().validateSelfIssuedJWT(token);
    }

    private DecodedJWT validateUserToken(String token) {
        return authNConfig.getInternalSsoClient().jwtVerifier().verify(token);
    }

    /**
     * The first non-null claim wins, in the order name, upn, unique_name, and only the part before
     * '@' is kept, e.g. upn "user1@corp" with no name claim gives "user1". Returns null when none
     * of the three claims is present.
     */
    private String getUsername(DecodedJWT jwt) {
        return Stream.of(jwt.getClaim(CLAIM_NAME), jwt.getClaim(CLAIM_UPN), jwt.getClaim(CLAIM_UNIQUE_NAME))
            .map(Claim::asString)
            .filter(Objects::nonNull)
            .map(this::parseUsername)
            .findFirst()
            .orElse(null);
    }

    private String getServiceUserName(DecodedJWT jwt) {
        return jwt.getClaim(CLAIM_SUB).asString();
    }

    /**
     * Cuts at the first '@': "a@b@c" gives "a". A claim without '@' is returned whole.
     */
    private String parseUsername(final @Nullable String claim) {
        return claim != null && claim.indexOf('@') != -1 ? claim.substring(0, claim.indexOf('@')) : claim;
    }

    /**
     * Logs the username, roles and error with the status. The message count is increased once for
     * every authenticate call.
     */
    private void logRequest(final AuthRequest authRequest, final String username, String status, final Set<String> roles, final Throwable err) {
        status = ObjectUtils.nvl(status, "Internal error");
        authLog.log(new AuthLogRecord(authRequest, username, status, roles, err));
        clientDependency.incrementMessageCount();
    }

    /**
     * Any one required role is enough, so this is OR, not AND. A null or empty requirement passes.
     */
    private boolean hasRequiredRoles(final String[] required, final Set<AuthPermission> permissions) {
        if (required == null || required.length == 0) {
            return true;
        }
        final Set<String> userRoles = permissions.stream().map(AuthPermission::getRole).collect(Collectors.toSet());
        return Arrays.stream(required).anyMatch(userRoles::contains);
    }


    /**
     * The SSO client extracts the group claim, and a null claim leaves groups empty, which grants
     * nothing. Each group is looked up in the registry, and every matching permission adds its
     * role. The sets drop duplicates when two groups map to the same role.
     */
    private void mapRolesAndPermissions(final DecodedJWT jwt, final Set<String> groups, final Set<String> roles, final Set<AuthPermission> permissions) {
        List<String> groupClaim = authNConfig.getInternalSsoClient().getRolesClaim(jwt);
        if (groupClaim != null) {
            groups.addAll(groupClaim);
        }

        groups.stream()
            .map(authPermissionRegistry::findByGroup)
            .flatMap(Collection::stream)
            .forEach(auth -> {
                roles.add(auth.getRole());
                permissions.add(auth);
            });
    }
}
