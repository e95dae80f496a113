/*
 * Checks how AwsKmsExceptionAnalyzer maps failures to an ExceptionCategory. KMS service errors are
 * mapped by HTTP status and SDK client errors by their network cause, and the incident class is
 * built from the operation name.
 */
package com.dalsatro.n6platform.aws.kms.internal.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.kms.model.KmsException;

class AwsKmsExceptionAnalyzerTest {

    private final AwsKmsExceptionAnalyzer analyzer = new AwsKmsExceptionAnalyzer();

    @ParameterizedTest
    @CsvSource({"403,AUTHENTICATION_ERROR", "404,CLIENT_REQUEST_ERROR", "503,SERVICE_UNREACHABLE",
            "500,SERVICE_INTERNAL_ERROR", "302,NOT_CLASSIFIED"})
    void classifiesKmsErrorsByStatus(int status, ExceptionCategory category) {
        // The builder is declared to return a wider type, so the cast is needed to get a
        // KmsException.
        KmsException kmsException = (KmsException) KmsException.builder().statusCode(status).message("failed").build();
        // The KmsException is wrapped so the test shows the analyzer finds it as a cause, and not
        // only as the top-level exception.
        AwsKmsException analyzed = analyzer.analyze("Sign", new RuntimeException(kmsException));
        assertEquals(category, analyzed.getExceptionCategory());
        // The incident class is "Failed to " followed by the operation name passed to analyze.
        assertEquals("Failed to Sign", analyzed.getIncidentClass());
    }

    @Test
    void classifiesClientErrorsByNetworkCause() {
        // A ConnectException cause marks the service as unreachable; a client error with no cause
        // stays NOT_CLASSIFIED.
        assertEquals(ExceptionCategory.SERVICE_UNREACHABLE, analyzer.analyze("Encrypt",
                SdkClientException.create("no route", new ConnectException("refused"))).getExceptionCategory());
        assertEquals(ExceptionCategory.NOT_CLASSIFIED, analyzer.analyze("Encrypt",
                SdkClientException.create("bad request")).getExceptionCategory());
    }
}
