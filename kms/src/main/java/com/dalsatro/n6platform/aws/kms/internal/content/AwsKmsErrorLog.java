/*
 * Presents one failed KMS operation as a log content record. The operation name and encryption
 * context are stored as given, while the category, incident class and stack trace are read from
 * the wrapped exception each time a getter runs. Each @Field getter supplies one of the members
 * listed in @Content.
 */
package com.dalsatro.n6platform.aws.kms.internal.content;

import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsException;
import com.dalsatro.n6platform.aws.kms.internal.exception.ExceptionCategory;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.util.Map;

@Content(
        contentType = "awskms.ErrorLog",
        members = {"operation", "type", "encryptionContext", "incidentClass", "stackTrace"},
        category = "Log"
)
public class AwsKmsErrorLog {

    private final String operation;
    private final Map<String, String> encryptionContext;
    // The derived getters call methods on this without a null check, so the constructor must be
    // given a non-null exception.
    private final AwsKmsException awsKmsException;

    public AwsKmsErrorLog(String operation, Map<String, String> encryptionContext, AwsKmsException awsKmsException) {
        this.operation = operation;
        this.encryptionContext = encryptionContext;
        this.awsKmsException = awsKmsException;
    }

    @Field
    public String getOperation() {
        return operation;
    }

    @Field(width = 200)
    public String getType() {
        // A null category is reported as NOT_CLASSIFIED, so the type field always has a value.
        // Otherwise the category's toString is used.
        return awsKmsException.getExceptionCategory() == null ? ExceptionCategory.NOT_CLASSIFIED.toString() : awsKmsException.getExceptionCategory().toString();
    }

    @Field(width = 500)
    public String getIncidentClass() {
        return awsKmsException.getIncidentClass();
    }

    @Field(format = Format.STACK_TRACE)
    public String getStackTrace() {
        return ContentUtils.getStackTraceString(awsKmsException);
    }

    @Field(format = Format.STRUCTURED_INFO)
    public Map<String, String> getEncryptionContext() {
        return encryptionContext;
    }

}
