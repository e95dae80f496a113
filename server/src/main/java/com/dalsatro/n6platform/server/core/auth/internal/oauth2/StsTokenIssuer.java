/*
 * Exchanges a signed STS request from an internal service for a JWT with the WebConsole audience
 * and WebConsole-API scope, using the internal API auth client from AuthNConfig. The signature is
 * validated against the accepted roles, the caller's user id is passed to issueJWT as the service
 * id, and the token lifetime comes from InternalApiAuthProperties. Every outcome, including early
 * returns, is logged and counted on Oauth2ClientDependency through the finally block.
 */
package com.dalsatro.n6platform.server.core.auth.internal.oauth2;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ihsmarkit.u6.client.utils.ObjectUtils;
import com.dalsatro.n6platform.server.core.auth.StsAuthRequest;
import com.dalsatro.n6platform.server.core.auth.StsAuthResult;
import com.dalsatro.n6platform.server.core.auth.internal.AuthLogRecord;
import com.dalsatro.n6platform.server.core.auth.internal.AuthNConfig;
import com.dalsatro.n6platform.server.core.auth.internal.InternalApiAuthProperties;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.spglobal.authn.CallerIdentityInfo;
import com.spglobal.authn.InternalApiAuthNClient;

@Singleton
public class StsTokenIssuer {

  private static final String JWT_AUDIENCE = "WebConsole";
  private static final String JWT_SCOPE = "WebConsole-API";
  private final AuthNConfig authNConfig;
  private final InternalApiAuthProperties internalApiAuthProperties;
  private final Oauth2ClientDependency clientDependency;
  private final ContentLog<AuthLogRecord> authLog;

  @Inject
  public StsTokenIssuer(
    AuthNConfig authNConfig,
    InternalApiAuthProperties internalApiAuthProperties,
    Oauth2ClientDependency clientDependency,
    ContentLog<AuthLogRecord> authLog
  ) {
    this.authNConfig = authNConfig;
    this.internalApiAuthProperties = internalApiAuthProperties;
    this.clientDependency = clientDependency;
    this.authLog = authLog;
  }

  public StsAuthResult validateAndIssueJwtToken(StsAuthRequest authRequest) {
    Exception error = null;
    String result = null;
    String serviceId = null;

    try {

      // A missing signature is a caller error, so raiseOkay is called, and the finally block still
      // logs the request, which may be null.
      if (authRequest == null || authRequest.getSignature() == null) {
        clientDependency.raiseOkay();
        result = "Signature required";
        return StsAuthResult.failed(result);
      }

      InternalApiAuthNClient authNClient = authNConfig.getInternalApiAuthnClient();

      // Validate STS request and issue new JWT
      CallerIdentityInfo callerIdentityInfo = authNClient.validateSignedStsRequest(
        authRequest.getSignature(),
        internalApiAuthProperties.getAcceptedRoles()
      );

      // The caller's user id is stored in serviceId before issuing, so the log names the service
      // even if issueJWT fails.
      serviceId = callerIdentityInfo.userId();
      String jwtToken = authNClient.issueJWT(
        serviceId,
        JWT_AUDIENCE,
        JWT_SCOPE,
        internalApiAuthProperties.getInternalApiTokenExpiration()
      );

      clientDependency.raiseOkay();
      result = "Authorized";
      return StsAuthResult.success(jwtToken, serviceId);

    } catch (IllegalArgumentException ex) {
      clientDependency.raiseOkay();
      error = ex;
      result = "STS signature validation failed";
      return StsAuthResult.failed(result);
    } catch (Exception ex) {
      error = ex;
      // Expired signatures are matched by message text and count as caller errors. Other
      // exceptions, including those with a null message, become Internal error without raiseOkay.
      if (ex.getMessage() != null && ex.getMessage().contains("Signature expired")) {
        clientDependency.raiseOkay();
        result = "STS signature expired";
      } else {
        result = "Internal error";
      }
      return StsAuthResult.failed(result);
    } finally {
      // Runs after each return value is computed, so each path is logged exactly once.
      logRequest(authRequest, serviceId, result, error);
    }
  }

  private void logRequest(StsAuthRequest stsAuthRequest, String serviceId, String result, Throwable error) {
    // result is null only when nothing set it, for example when an Error escapes both catch
    // blocks.
    result = ObjectUtils.nvl(result, "Internal error");
    authLog.log(new AuthLogRecord(stsAuthRequest, serviceId, result, error));
    clientDependency.incrementMessageCount();
  }

}
