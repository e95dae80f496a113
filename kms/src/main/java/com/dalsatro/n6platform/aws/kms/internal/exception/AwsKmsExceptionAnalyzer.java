/*
 * Turns any exception from a KMS operation into an AwsKmsException carrying a category. It
 * searches the thrown exception for known AWS types in a fixed order and maps each to a category.
 * KMS service errors are classified by HTTP status code, and client errors by whether an
 * IOException lies underneath. Every result takes a "Failed to <operation>" description and a
 * "Reason" detail holding the message of the exception it found.
 */
package com.dalsatro.n6platform.aws.kms.internal.exception;

import com.amazonaws.encryptionsdk.exception.AwsCryptoException;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.util.basic.ExceptionUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.kms.model.KmsException;

@Singleton
public class AwsKmsExceptionAnalyzer {

    /**
     * The order matters: a KmsException wins over an AwsCryptoException, and both over an
     * SdkClientException; anything else is NOT_CLASSIFIED with t itself as cause.
     */
    public AwsKmsException analyze(String operation, Throwable t) {
        KmsException awskmsException = ExceptionUtils.getException(t, KmsException.class);
        if (awskmsException != null) {
            return analyseKmsException(operation, awskmsException);
        }

        AwsCryptoException awsCryptoException = ExceptionUtils.getException(t, AwsCryptoException.class);
        if (awsCryptoException != null) {
            return new AwsKmsException(
                    exceptionDesc(operation),
                    awsCryptoException,
                    "Reason",
                    awsCryptoException.getMessage(),
                    ExceptionCategory.ENCRYPTION_ERROR
            );
        }

        SdkClientException sdkClientException = ExceptionUtils.getException(t, SdkClientException.class);
        if (sdkClientException != null) {
            return analyseClientException(operation, sdkClientException);
        }

        return new AwsKmsException(
                exceptionDesc(operation),
                t,
                "Reason",
                t.getMessage(),
                ExceptionCategory.NOT_CLASSIFIED
        );
    }

    private AwsKmsException analyseClientException(String operation, SdkClientException clientException) {
        IOException exception = ExceptionUtils.getException(clientException, IOException.class);

        // An IOException underneath, such as a failed connection, means KMS could not be reached;
        // other client errors stay unclassified.
        final ExceptionCategory exceptionCategory = (exception == null)
                ? ExceptionCategory.NOT_CLASSIFIED
                : ExceptionCategory.SERVICE_UNREACHABLE;

        return new AwsKmsException(exceptionDesc(operation), clientException, "Reason", clientException.getMessage(), exceptionCategory);
    }

    /**
     * Branch order settles overlaps: 403 gives AUTHENTICATION_ERROR before the 4xx range, 404
     * gives CLIENT_REQUEST_ERROR, 503 gives SERVICE_UNREACHABLE before the 5xx range, 502 gives
     * SERVICE_INTERNAL_ERROR, and anything below 400 is NOT_CLASSIFIED.
     */
    private AwsKmsException analyseKmsException(String operation, KmsException kmsException) {
        ExceptionCategory exceptionCategory;
        int statusCode = kmsException.statusCode();
        if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            exceptionCategory = ExceptionCategory.AUTHENTICATION_ERROR;
        } else if (HttpURLConnection.HTTP_BAD_REQUEST <= statusCode && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
            exceptionCategory = ExceptionCategory.CLIENT_REQUEST_ERROR;
        } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            exceptionCategory = ExceptionCategory.SERVICE_UNREACHABLE;
        } else if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            exceptionCategory = ExceptionCategory.SERVICE_INTERNAL_ERROR;
        } else {
            exceptionCategory = ExceptionCategory.NOT_CLASSIFIED;
        }
        return new AwsKmsException(exceptionDesc(operation), kmsException, "Reason", kmsException.getMessage(), exceptionCategory);
    }


    /**
     * For example, "Sign" becomes "Failed to Sign".
     */
    private String exceptionDesc(String operation) {
        return "Failed to " + operation;
    }

}
