package com.dalsatro.n6platform.aws.kms.internal.exception;

public enum ExceptionCategory {

    /**
     * User credentials failed to authenticate AWS KMS or failed to authorize user to perform requested operation.
     */
    AUTHENTICATION_ERROR,

    /**
     * Failure to establish connection to AWS KMS. This might be due to internet connection down or AWS KMS out of service.
     */
    SERVICE_UNREACHABLE,

    /**
     * AWS KMS reported an internal error which is unrecoverable.
     */
    SERVICE_INTERNAL_ERROR,

    /**
     * User made an invalid request to AWS KMS. This might be due bug in application code.
     */
    CLIENT_REQUEST_ERROR,

    /**
     * Failure to encrypt payload/data key with AWS KMS
     */
    ENCRYPTION_ERROR,

    /**
     * Unknown failure
     */
    NOT_CLASSIFIED;


    /**
     * Only service-side failures count as external. Authentication, request and encryption errors
     * are attributed to the caller's side.
     */
    public boolean isExternal() {
        return this == ExceptionCategory.SERVICE_INTERNAL_ERROR
                || this == ExceptionCategory.SERVICE_UNREACHABLE;
    }

}
