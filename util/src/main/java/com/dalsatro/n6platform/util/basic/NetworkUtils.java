/*
 * Finds this host's name through the JVM, or its private IPv4 address through the
 * instance-metadata service. That lookup makes two requests on one HttpClient: a PUT that returns
 * a session token, then a GET that sends the token back. Each setting falls back to its default
 * when it is absent or blank.
 */
package com.dalsatro.n6platform.util.basic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class NetworkUtils {

  private NetworkUtils() {
  }

  public static String getLocalHostName() throws IOException {
    return InetAddress.getLocalHost().getHostName();
  }

  /**
   * Asks the instance-metadata service for this host's address, token first. The service's
   * address comes from META_DATA_SERVICE_IP and each request's time limit, in milliseconds, from
   * IP_META_DATA_TIMEOUT (a system property wins over the environment variable).
   */
  public static String awsDockerHost() throws IOException, InterruptedException {
    // The default is the link-local address, used when the setting is missing or blank.
    String serviceIp = setting("META_DATA_SERVICE_IP", "169.254.169.254");
    // A non-numeric setting makes parseLong throw NumberFormatException. The same limit bounds
    // both connecting and each whole request.
    Duration timeout = Duration.ofMillis(Long.parseLong(setting("IP_META_DATA_TIMEOUT", "10000")));
    HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
    // The token must be fetched first, because the address request sends it. The ttl header asks
    // for 21600 seconds, six hours, and the response body is the token itself.
    String token = send(client, HttpRequest.newBuilder(URI.create("http://" + serviceIp + "/latest/api/token"))
        .timeout(timeout).header("X-aws-ec2-metadata-token-ttl-seconds", "21600")
        .PUT(HttpRequest.BodyPublishers.noBody()).build());
    return send(client, HttpRequest.newBuilder(URI.create("http://" + serviceIp + "/latest/meta-data/local-ipv4"))
        .timeout(timeout).header("X-aws-ec2-metadata-token", token).build());
  }

  private static String send(HttpClient client, HttpRequest request) throws IOException, InterruptedException {
    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
    // Any status other than 200, even another 2xx, is raised as an IOException that carries the
    // body.
    if (response.statusCode() != 200) {
      throw new IOException("Received non success response code = " + response.statusCode() + ", error=" + response.body());
    }
    return response.body();
  }

  private static String setting(String name, String defaultValue) {
    // The environment value is only the property's default, so a set property wins even when
    // blank, and a blank result then gives way to the default.
    String value = System.getProperty(name, System.getenv(name));
    return StringUtils.isBlank(value) ? defaultValue : value;
  }
}
