/*
 * Records the outcome of each KMS operation. Every call increments the dependency's message count.
 * It writes a request-log entry when that log is active or the call failed, and then sets the
 * dependency's health state. On success it raises okay. On failure it picks a concern from the
 * exception's category and also writes an error-log entry.
 */
package com.dalsatro.n6platform.aws.kms.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.aws.kms.internal.content.AwsKmsErrorLog;
import com.dalsatro.n6platform.aws.kms.internal.content.AwsKmsRequestLog;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsException;
import com.dalsatro.n6platform.aws.kms.internal.exception.ExceptionCategory;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;

import java.util.Map;

@Singleton
public class AwsKmsRequestLogger
{
    private final ContentLog<AwsKmsRequestLog> requestLog;
    private final ContentLog<AwsKmsErrorLog> errorLog;
    private final AwsKmsModuleDependency moduleDependency;

    @Inject
    public AwsKmsRequestLogger(final ContentLogFactory contentLogFactory,
                               final AwsKmsModuleDependency moduleDependency)
    {
        requestLog = contentLogFactory.create(AwsKmsRequestLog.class, true);
        errorLog = contentLogFactory.create(AwsKmsErrorLog.class, true);
        this.moduleDependency = moduleDependency;
    }

    public void log(final String operation,
                    final Map<String,String> encryptionContext,
                    final long executionTime,
                    final AwsKmsException error)
    {
        // Counted before any logging, so every call is counted whether it succeeded or failed.
        moduleDependency.incrementMessageCount();

        // A failure is written even when the request log is inactive, so turning off routine
        // logging never hides an error; the null checks let either log be absent.
        if (requestLog != null && (requestLog.isActive() || error != null))
        {
            requestLog.log(new AwsKmsRequestLog(Thread.currentThread().getName(),
                    operation, encryptionContext, executionTime, error));
        }

        // Each call raises a state: okay when error is null, otherwise the concern chosen in
        // raiseConcern.
        if (error == null)
        {
            moduleDependency.raiseOkay();
        }
        else
        {
            raiseConcern(error);

            if (errorLog != null)
            {
                errorLog.log(new AwsKmsErrorLog(operation, encryptionContext, error));
            }
        }
    }

    private void raiseConcern(final AwsKmsException error)
    {
        final ExceptionCategory exceptionCategory = error.getExceptionCategory();

        // Each state covers two categories. Any other category falls to default and raises
        // nothing, but log() still writes the error-log entry for it.
        switch (exceptionCategory)
        {
            case SERVICE_UNREACHABLE:
            case SERVICE_INTERNAL_ERROR:
                moduleDependency.raiseUnavailable();
                break;
            case AUTHENTICATION_ERROR:
                moduleDependency.raiseUnauthorized();
                break;
            case CLIENT_REQUEST_ERROR:
            case NOT_CLASSIFIED:
                moduleDependency.raiseMalFunction();
                break;
            default:
                break;
        }
    }
}
