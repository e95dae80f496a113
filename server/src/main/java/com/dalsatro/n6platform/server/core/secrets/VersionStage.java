package com.dalsatro.n6platform.server.core.secrets;

/**
 * Specifies the staging label of the version of a secret used in Aws Secrets Manager "rotation"
 *
 * N6 applications when provided a secretId (the name of the secret root key) will return the value of the secret "AWSCURRENT" label
 * This behavior can be altered by using this "VERSION STAGE".
 *
 */
public enum VersionStage {
  /**
   * Constant names are sent verbatim as staging labels, so they must match the service's labels
   * exactly.
   */
  AWSCURRENT,
  AWSPREVIOUS,
  AWSPENDING

}
