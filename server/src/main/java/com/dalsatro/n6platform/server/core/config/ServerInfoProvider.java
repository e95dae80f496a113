/*
 * Declares server identity and cluster lookups and adds static helpers that resolve host and
 * region. Each setting is read first from a JVM system property and then from the environment
 * variable of the same name. Guice uses ServerInfoProviderImpl when nothing else is bound.
 */
package com.dalsatro.n6platform.server.core.config;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.config.internal.ServerInfoProviderImpl;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.NetworkUtils;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplementedBy(ServerInfoProviderImpl.class)
public interface ServerInfoProvider {

  Logger log = LoggerFactory.getLogger(ServerInfoProvider.class);

  String CLOUD_STATUS_DEPLOYMENT = "CLOUD_STATUS_DEPLOYMENT";
  String CUSTOM_LOGICAL_NAME = "CUSTOM_LOGICAL_NAME";
  String DEPLOYMENT_ENV = "DEPLOYMENT_ENV";
  String DEPLOYMENT_HOSTNAME = "DEPLOYMENT_HOSTNAME";
  String DEPLOYMENT_IP = "DEPLOYMENT_IP";
  String DEPLOYMENT_DATACENTER = "DEPLOYMENT_DATACENTER";
  String DEFAULT_AWS_REGION = "DEFAULT_AWS_REGION";

  String getHost();

  IntegerConfig getWebConsolePort();

  String getBuildNumber();

  StringConfig getEnvironment();

  String getLogicalName();

  List<String> getDeployments();

  int getNodeIndex();

  int getNodeCount();

  StringConfig getClusterNodeName();

  StringConfig getCluster();

  String getClusterIdentifier();

  String getDeploymentDatacenter();

  Long getStartupTime();

  /**
   * Any value of CLOUD_STATUS_DEPLOYMENT, even an empty one, selects the cloud host lookup. When
   * the variable is unset in both places, the local host name is used.
   */
  static String resolveHost() {
    return Guards.uncheckedC(() -> {
      boolean deployedOnCloud = resolveVar("CLOUD_STATUS_DEPLOYMENT") != null;
      return deployedOnCloud ? awsDockerHost() : NetworkUtils.getLocalHostName();
    });
  }

  /**
   * Takes DEPLOYMENT_DATACENTER, or "eu-west-1" when that variable is unset.
   */
  static String resolveDataCenter() {
    return Optional.ofNullable(resolveVar("DEPLOYMENT_DATACENTER"))
      .orElse("eu-west-1");
  }

  /**
   * Takes DEFAULT_AWS_REGION, then DEPLOYMENT_DATACENTER, then "eu-west-1", so it never returns
   * null.
   */
  static String defaultRegion() {
    return Optional.ofNullable(resolveVar("DEFAULT_AWS_REGION"))
      .orElse(resolveDataCenter());
  }

  /**
   * Same order as defaultRegion but with no fixed default, so it can return null.
   */
  static String defaultRegionOrNull() {
    return Conditions.nvl(resolveVar("DEFAULT_AWS_REGION"), resolveVar("DEPLOYMENT_DATACENTER"));
  }

  /**
   * Uses the first non-empty value in this order: DEPLOYMENT_HOSTNAME, then DEPLOYMENT_IP. If
   * neither is set, it asks NetworkUtils.awsDockerHost, with getLocalHostName passed as the
   * alternative.
   */
  private static String awsDockerHost() throws IOException {
    String deploymentHost = resolveVar("DEPLOYMENT_HOSTNAME");
    if (Guards.notEmpty(deploymentHost)) return deploymentHost;

    String deploymentIp = resolveVar("DEPLOYMENT_IP");
    if (Guards.notEmpty(deploymentIp)) return deploymentIp;

    return Guards.swallowCC(NetworkUtils::awsDockerHost, NetworkUtils::getLocalHostName);
  }

  /**
   * A system property wins over an environment variable of the same name. The result is null when
   * neither is set.
   */
  private static String resolveVar(String variable) {
    return System.getProperty(variable, System.getenv(variable));
  }
}
