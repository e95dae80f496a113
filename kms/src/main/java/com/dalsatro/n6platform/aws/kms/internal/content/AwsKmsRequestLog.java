/*
 * Presents one KMS request, successful or failed, as log content. It holds the calling thread, the
 * operation, the encryption context and the elapsed time, and derives the outcome from an optional
 * exception. A null exception means success, and the exception-derived getters then return null
 * instead of reading from it. The stack trace field is marked hidden in its @Field.
 */
package com.dalsatro.n6platform.aws.kms.internal.content;

import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsException;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.util.Map;

@Content(
        contentType = "awskms.RequestLog",
        members = {"thread", "operation", "encryptionContext", "executionTime",
                "success", "exceptionCategory", "stackTrace"},
        category = "Log"
)
public class AwsKmsRequestLog {

    private final String thread;
    private final String operation;

    private final Map<String, String> encryptionContext;
    private final long executionTime;
    // Null when the request succeeded. Success, category and stack trace are all decided by
    // whether this is set.
    private final AwsKmsException awsKmsException;

    public AwsKmsRequestLog(final String thread,
                            final String operation,
                            final Map<String, String> encryptionContext,
                            final long executionTime,
                            final AwsKmsException awsKmsException) {
        this.thread = thread;
        this.operation = operation;
        this.encryptionContext = encryptionContext;
        this.executionTime = executionTime;
        this.awsKmsException = awsKmsException;
    }

    @Field
    public String getThread() {
        return thread;
    }

    @Field
    public String getOperation() {
        return operation;
    }

    @Field(format = Format.DURATION)
    public long getExecutionTime() {
        return executionTime;
    }

    @Field
    public Boolean getSuccess() {
        // Boxed, but never null here: true exactly when no exception was passed to the
        // constructor.
        return awsKmsException == null;
    }

    @Field
    public String getExceptionCategory() {
        // Uses the enum constant's name rather than toString, and returns null for a successful
        // request.
        return awsKmsException == null ? null : awsKmsException.getExceptionCategory().name();
    }

    @Field(format = Format.STACK_TRACE, hidden = true)
    public String getStackTrace() {
        // A successful request has no stack trace, so null is returned instead of formatting a
        // trace.
        return awsKmsException == null ? null : ContentUtils.getStackTraceString(awsKmsException);
    }

    @Field(format = Format.STRUCTURED_INFO)
    public Map<String, String> getEncryptionContext() {
        return encryptionContext;
    }

}
