package com.dalsatro.n6platform.aws.kms.internal.exception;

import com.dalsatro.n6platform.server.core.exceptions.BaseN6Exception;

/**
 * Exception representing general failure related to AWS KMS.
 * AWS KMS related exceptions are classified into different exception category (see {@link ExceptionCategory}) to help
 * identify the root cause of this exception.
 */
public class AwsKmsException extends BaseN6Exception {

    private final ExceptionCategory exceptionCategory;

    public AwsKmsException(String incidentClass,
                           Throwable cause,
                           String detailsKey,
                           String detailsValue,
                           ExceptionCategory exceptionCategory) {
        super(incidentClass, cause, detailsKey, detailsValue);
        this.exceptionCategory = exceptionCategory;
    }

    /**
     * These failures never raise an incident, whatever their category.
     */
    public boolean raiseIncident() {
        return false;
    }

    public ExceptionCategory getExceptionCategory() {
        return exceptionCategory;
    }

    /**
     * This is true only for SERVICE_INTERNAL_ERROR and SERVICE_UNREACHABLE.
     */
    public boolean hasExternalCause() {
        return exceptionCategory.isExternal();
    }

}
