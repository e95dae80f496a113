/*
 * Stand-in for the sign-in library com.spglobal.authn, not the real one. It reaches no server: tokens
 * are HMAC-SHA256 JWTs keyed by the secret name the caller configures, made and checked in process.
 */
package com.spglobal.authn.exception;

public class UserNotAssignedToApplication extends RuntimeException {
}
