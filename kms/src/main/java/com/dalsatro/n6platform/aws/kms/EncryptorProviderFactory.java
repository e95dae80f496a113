/*
 * Creates KmsEncryptorProvider instances. Each is built from a caller-supplied KmsConfig plus an
 * exception analyzer and a request logger, which are injected once and shared by every provider
 * the factory makes.
 */
package com.dalsatro.n6platform.aws.kms;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsRequestLogger;
import com.dalsatro.n6platform.aws.kms.internal.encrypt.KmsEncryptorProvider;
import com.dalsatro.n6platform.aws.kms.internal.exception.AwsKmsExceptionAnalyzer;

import lombok.NonNull;

/**
 * A factory for configured {@link KmsEncryptorProvider} objects.
 */
@Singleton
public class EncryptorProviderFactory {
  
  private final AwsKmsExceptionAnalyzer exceptionAnalyzer;
  private final AwsKmsRequestLogger requestLogger;

  @Inject
  public EncryptorProviderFactory(
      AwsKmsExceptionAnalyzer exceptionAnalyzer,
      AwsKmsRequestLogger requestLogger) {
    this.exceptionAnalyzer = exceptionAnalyzer;
    this.requestLogger = requestLogger;
  }

  /**
   * Create a new instance of {@link KmsEncryptorProvider} using the specified
   * {@link KmsConfig}.
   */
  public KmsEncryptorProvider newEncryptorProvider(@NonNull KmsConfig kmsConfig) {
    // Lombok's @NonNull makes a null kmsConfig throw a NullPointerException before this line. Each
    // call builds a new provider, and nothing is cached.
    return new KmsEncryptorProvider(kmsConfig, exceptionAnalyzer, requestLogger);
  }

}
