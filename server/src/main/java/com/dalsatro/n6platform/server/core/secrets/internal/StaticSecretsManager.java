package com.dalsatro.n6platform.server.core.secrets.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.secrets.SecretsManager;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To be used only when SecretsManager cannot be injected. Usage of this class should be avoided
 * as much as possible because it may provide instance of SecretsManager that is not fully initialized.
 *
 * <br><br>
 * If no SecretsManager has been injected yet, {@link SecretsManager#DEFAULT} is used.
 * {@link #reset()} clears the current instance.
 *
 */
@Singleton
public final class StaticSecretsManager {

  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(StaticSecretsManager.class);

  private static final AtomicReference<SecretsManager> secretsManager = new AtomicReference<>();

  @Inject
  public StaticSecretsManager(SecretsManager secretsManager) {
    // Each injected construction overwrites the static instance, so the most recently constructed
    // one replaces any earlier one, including DEFAULT.
    StaticSecretsManager.secretsManager.set(secretsManager);
  }

  public static SecretsManager get() {
    // race condition possible - but it's fine
    if (secretsManager.get() == null) {
      // compareAndSet installs DEFAULT only while still unset, so an instance injected between the
      // check and here is kept.
      secretsManager.compareAndSet(null, SecretsManager.DEFAULT);
    }
    return secretsManager.get();
  }

  @VisibleForTesting
  public static void reset() {
    // After this, the next get() falls back to DEFAULT unless an instance is injected again.
    secretsManager.set(null);
  }

}
