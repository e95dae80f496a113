/*
 * Authenticates web-console requests against an OAuth2 server through a lazily built, cached
 * U6Client. Each call picks one of three flows: client id and secret, authorization code plus
 * redirect URI, or a bare access token. Every flow decodes an access token, copies its groups
 * claim into a set and maps each group through the permission registry to roles and permissions.
 * authenticate then checks those roles against the ones the request demands. Each call, whatever
 * its outcome, is written to the auth log and counted on Oauth2ClientDependency, and changing the
 * server URI, client id or IdP identifier setting drops the cached client so the next call
 * rebuilds it.
 */
package com.dalsatro.n6platform.server.core.auth.internal.oauth2;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.ihsmarkit.u6.client.JsonWebToken;
import com.ihsmarkit.u6.client.TokenSet;
import com.ihsmarkit.u6.client.U6Client;
import com.ihsmarkit.u6.client.utils.ObjectUtils;
import com.dalsatro.n6platform.server.core.auth.AuthPermission;
import com.dalsatro.n6platform.server.core.auth.AuthPermissionRegistry;
import com.dalsatro.n6platform.server.core.auth.AuthRequest;
import com.dalsatro.n6platform.server.core.auth.AuthResult;
import com.dalsatro.n6platform.server.core.auth.Authenticator;
import com.dalsatro.n6platform.server.core.auth.DefaultAuthPermission;
import com.dalsatro.n6platform.server.core.auth.internal.AuthLogRecord;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.system.httpserver.internal.N6JettyThreadPool;
import com.dalsatro.n6platform.server.system.threads.ExecutorServiceProvider;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@Singleton
public class Oauth2AuthenticatorImpl implements Authenticator {

  public static final String CLIENT_NAME = "WebConsole.oauth2";
  private final StringConfig serverUri;
  private final StringConfig clientId;
  private final StringConfig idpIdentifier;
  /**
   * Cached client, where null means client() must build one on next use. The config listeners set
   * it back to null, and setClient replaces it.
   */
  private final AtomicReference<U6Client> clientRef = new AtomicReference<>();
  private final AuthPermissionRegistry authPermissionRegistry;
  private final Oauth2ClientDependency clientDependency;
  private final ContentLog<AuthLogRecord> authLog;
  private final IntegerConfig selectors;
  private final ExecutorService executorService;

  @Inject
  public Oauth2AuthenticatorImpl(
    LifeCycleManager lifeCycleManager,
    ContentLog<AuthLogRecord> authLog,
    Oauth2ClientDependency clientDependency,
    AuthPermissionRegistry authPermissionRegistry,
    ExecutorServiceProvider executorServiceProvider,
    @ModuleProperty("Server.webconsole.oauth2.serverUri") StringConfig serverUri,
    @ModuleProperty("Server.webconsole.oauth2.clientId") StringConfig clientId,
    @ModuleProperty("Server.webconsole.oauth2.idpIdentifier") StringConfig idpIdentifier,
    @ModuleProperty("Server.webconsole.oauth2.viewerGroup") StringConfig viewerGroup,
    @ModuleProperty("Server.webconsole.oauth2.operatorGroup") StringConfig operatorGroup,
    @ModuleProperty("Server.webconsole.oauth2.maxThreadPool") IntegerConfig maxThreadPool,
    @ModuleProperty("Server.webconsole.oauth2.selectors") IntegerConfig selectors
  ) {
    this.clientDependency = clientDependency;
    this.authPermissionRegistry = authPermissionRegistry;
    // Each listener clears the cached client when its setting changes, so client() builds a new
    // one with the current URI, client id and IdP identifier.
    this.serverUri = serverUri.withListener(() -> clientRef.set(null));
    this.clientId = clientId.withListener(() -> clientRef.set(null));
    this.idpIdentifier = idpIdentifier.withListener(() -> clientRef.set(null));
    this.authLog = authLog;
    this.selectors = selectors;
    // This pool backs the U6Client executor, with its size limit taken from maxThreadPool, and the
    // shutdown listener registered below shuts it down.
    executorService = executorServiceProvider.newCachedThreadPool(Oauth2AuthenticatorImpl.class, CLIENT_NAME, maxThreadPool);

    // These two permissions get their groups from config, and mapRolesAndPermissions later finds
    // them through findByGroup.
    authPermissionRegistry.register(new DefaultAuthPermission("WC_OPERATOR", operatorGroup, "/server/images/operation.png"));
    authPermissionRegistry.register(new DefaultAuthPermission("WC_VIEW", viewerGroup, "/server/images/ldap.png"));
    
    lifeCycleManager.addShutdownListener(executorService::shutdown);
  }

  @Override
  public AuthResult authenticate(AuthRequest authRequest) {
    // Outcome state is declared outside the try so the finally block can log it even when an
    // exception escapes.
    Throwable error = null;
    String result = null;
    String userName = null;
    String accessToken = null;
    Set<String> roles = new HashSet<>();
    Set<String> groups = new HashSet<>();
    Set<AuthPermission> permissions = new HashSet<>();

    try {
      // Client Credentials flow
      if(authRequest.getUserName() != null && authRequest.getPassword()!= null) {
        userName = authRequest.getUserName();
        String password = authRequest.getPassword();
        authByClientCreds(userName, password, groups, roles, permissions);
      } else if(authRequest.getAuthorizationCode() != null && authRequest.getRedirectUri() != null) {
        // Authorization Code flow
        AuthByCodeResult authResult = authByAuthorizationCode(
          authRequest.getAuthorizationCode(), 
          authRequest.getRedirectUri(), 
          groups, 
          roles, 
          permissions);
        userName = authResult.username;
        accessToken = authResult.accessToken;
      } else {
        // Access Token
        accessToken = AssertionUtils.notNull(authRequest.getAccessToken(), "accessToken");
        userName = authByAccessToken(accessToken, groups, roles, permissions);
      }
      
      // Roles are checked only after a token decoded, so a valid token lacking a required role
      // yields Not Authorized while the mapped sets are still returned.
      if (!verifyRole(authRequest.getAuthRoles(), permissions)) {
        result = "Not Authorized";
      } else {
        result = "Authorized";
      }
      clientDependency.raiseOkay();
    } catch (JWTVerificationException e) {
      result = "Invalid credentials";
      clientDependency.raiseOkay();
    } catch (Throwable e) {
      // Errors are classified by message text. Rejected credentials or codes and expired tokens
      // call raiseOkay, anything naming the serverUri key is rethrown after the finally block logs
      // it, and everything else becomes Internal error without raiseOkay.
      if (ExceptionUtils.containsMessage(e, "Client not authorized") || ExceptionUtils.containsMessage(e, "Authorization Code") ) {
        error = e;
        result = "Invalid credentials";
        clientDependency.raiseOkay();
      } else if (ExceptionUtils.containsMessage(e, "Server.webconsole.oauth2.serverUri")) {
        throw e;
      } else if (ExceptionUtils.containsMessage(e, "Token expired")) {
        error = e;
        result = "Token expired";
        clientDependency.raiseOkay();
      } else {
        error = e;
        result = "Internal error";
      }
    } finally {
      // This also runs for rethrown errors, where result is still null and logRequest turns it
      // into Internal error.
      logRequest(authRequest, userName, result, roles, error);
    }

    // Only the exact Authorized string grants access, so every other result gives
    // authorized=false.
    boolean authorized = "Authorized".equals(result);
    return new AuthResult(authorized, result, groups, roles, permissions, userName, accessToken);
  }

  private AuthByCodeResult authByAuthorizationCode(
      String authorizationCode, 
      String redirectUri, 
      Set<String> groups, 
      Set<String> roles, 
      Set<AuthPermission> permissions) {
    
    // The code is exchanged for tokens, and then only the access token is decoded and mapped, the
    // same way as in the bare-token flow.
    TokenSet tokens = client().exchangeAuthorizationCode(authorizationCode, redirectUri);
    String accessToken = tokens.getAccessToken();
    String username = authByAccessToken(accessToken, groups, roles, permissions);
    AuthByCodeResult result = new AuthByCodeResult();
    result.username = username;
    result.accessToken = accessToken;
    return result;
  }

  /**
   * Carries both values back, because authenticate needs the user name and the issued access token
   * for AuthResult.
   */
  private static class AuthByCodeResult {
    String username;
    String accessToken;
  }

  private void authByClientCreds(
      String clientId, 
      String clientSecret,
      Set<String> intoGroups, 
      Set<String> intoRoles, 
      Set<AuthPermission> intoPermissions) {

    TokenSet tokens = client().authorizeWithClientCredentials(clientId, clientSecret);
    // Only the access token's groups are mapped here, and no user name is parsed.
    JsonWebToken accessJwt = client().decodeJwt(tokens.getAccessToken());
    mapRolesAndPermissions(accessJwt, intoGroups, intoRoles, intoPermissions);
  }

  private String authByAccessToken(
      String accessToken, 
      Set<String> groups, 
      Set<String> roles, 
      Set<AuthPermission> permissions) {

    JsonWebToken jwt = client().decodeJwt(accessToken);
    String userName = parseUsername(jwt.getEmail());
    mapRolesAndPermissions(jwt, groups, roles, permissions);
    return userName;
  }

  /**
   * Returns the text before the first '@', so 'a.b@host' gives 'a.b'. A null email, or one without
   * '@', is returned unchanged.
   */
  String parseUsername(String email) {
    if (email == null || email.indexOf('@') == -1) {
      return email;
    }
    return email.substring(0, email.indexOf('@'));
  }

  private void logRequest(AuthRequest authRequest, String username, String result, Set<String> roles, Throwable error) {
    // A null result means no branch set it, as when an error is rethrown.
    result = ObjectUtils.nvl(result, "Internal error");
    authLog.log(new AuthLogRecord(authRequest, username, result, roles, error));
    clientDependency.incrementMessageCount();
  }

  /**
   * Passes when no roles are demanded, or when any demanded role is among the permission roles.
   * For example, demanded {WC_VIEW} with permission roles {WC_OPERATOR, WC_VIEW} passes, while
   * demanded {WC_OPERATOR} with only {WC_VIEW} fails.
   */
  private boolean verifyRole(String[] roles, Set<AuthPermission> permissions) {
    if (roles == null || roles.length == 0) {
      return true;
    }

    Set<String> userRoles = permissions.stream().map(AuthPermission::getRole).collect(Collectors.toSet());

    return Arrays.stream(roles).anyMatch(userRoles::contains);
  }

  private void mapRolesAndPermissions(JsonWebToken jwt, Set<String> groups, Set<String> roles, Set<AuthPermission> permissions) {
    // A token without a groups claim leaves the sets as they were, so a caller passing empty sets
    // gets no roles and fails any role check.
    List<String> u6GroupsClaim = jwt.getGroups();
    if (u6GroupsClaim != null) {
      groups.addAll(u6GroupsClaim);
    }

    // Maps every group in the set, not only the new claim entries. One group may match several
    // registered permissions, and each adds its role.
    groups.stream()
      .map(authPermissionRegistry::findByGroup)
      .flatMap(Collection::stream)
      .forEach(auth -> {
        roles.add(auth.getRole());
        permissions.add(auth);
      });
  }

  /**
   * Double-checked lazy build. The unlocked read is the fast path, and the second read inside the
   * lock stops two threads from both building a client after a reset.
   */
  private U6Client client() {
    U6Client client = clientRef.get();
    if (client == null) {
      synchronized (clientRef) {
        client = clientRef.get();
        if (client == null) {
          // The selectors value is read only at build time and, unlike the three string settings,
          // has no listener clearing the cache.
          client = U6Client.builder()
            .u6Uri(validateU6ServerUri())
            .clientId(clientId.get())
            .redirectUri("")
            .idpIdentifier(idpIdentifier.get())
            .selectors(selectors.get())
            .clientName(CLIENT_NAME)
            .executor(new N6JettyThreadPool((ThreadPoolExecutor)executorService))
            .build();

          clientRef.set(client);
        }
      }
    }
    return client;
  }

  /**
   * The config key name passed to notBlank is the text that authenticate's catch looks for in
   * order to rethrow rather than log an internal error.
   */
  private String validateU6ServerUri() {
    return AssertionUtils
      .notBlank(serverUri.get(), "Server.webconsole.oauth2.serverUri")
      .toLowerCase()
      .replace("uat", "prod");
  }

  /**
   * Replaces the cached client directly, and it stays in use until a config listener clears it.
   */
  void setClient(U6Client client) {
    clientRef.set(client);
  }


}
