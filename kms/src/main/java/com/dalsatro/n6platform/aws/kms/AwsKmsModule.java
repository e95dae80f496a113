/*
 * Registers this library's components with Guice: three eagerly created singletons and an optional
 * EncryptorProvider binding, plus the name, resource path and image that the N6Module base class
 * asks for.
 */
package com.dalsatro.n6platform.aws.kms;

import com.google.inject.Scopes;
import com.google.inject.multibindings.OptionalBinder;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsModuleDependency;
import com.dalsatro.n6platform.aws.kms.internal.AwsKmsStatusCheckJob;
import com.dalsatro.n6platform.aws.kms.internal.EncryptedPropertyValidator;
import com.dalsatro.n6platform.aws.kms.internal.EncryptorProviderProvider;
import com.dalsatro.n6platform.server.core.config.N6Module;
import com.dalsatro.n6platform.server.core.crypto.EncryptorProvider;

/**
 * Guice module for this library.
 */
public class AwsKmsModule extends N6Module {

  @Override
  public void configureBindings() {
    // Eager singletons are built as soon as the injector is created rather than on first
    // injection, so their constructors run at startup.
    bind(AwsKmsStatusCheckJob.class).asEagerSingleton();
    bind(AwsKmsModuleDependency.class).asEagerSingleton();
    bind(EncryptedPropertyValidator.class).asEagerSingleton();

    // Sets the value of the optional EncryptorProvider binding: EncryptorProviderProvider supplies
    // it, and the SINGLETON scope means one shared instance per injector.
    OptionalBinder.newOptionalBinder(binder(), EncryptorProvider.class)
        .setBinding()
        .toProvider(EncryptorProviderProvider.class)
        .in(Scopes.SINGLETON);
  }

  @Override
  public String getName() {
    return "AwsKms";
  }

  @Override
  public String getResourcePath() {
    return "com/dalsatro/n6platform/aws/kms/files";
  }

  @Override
  public String getImage() {
    return "/images/awskms.png";
  }
}
