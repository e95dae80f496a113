/*
 * Registration contract for rotation handlers; Guice binds it to SecretRotationManagerImpl by
 * default.
 */
package com.dalsatro.n6platform.cloud.agent.secret;

import com.google.inject.ImplementedBy;

@ImplementedBy(SecretRotationManagerImpl.class)
public interface SecretRotationManager {
    void register(SecretRotationHandler handler);
}
