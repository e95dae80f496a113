/*
 * Describes one reachable service instance and turns it into a grouping key, a URL or a host
 * string for callers. Lombok generates the constructors, accessors and equality. The two factories
 * fill the all-arguments constructor in field order, leaving containerId and lastSeen null.
 */
package com.dalsatro.n6platform.cloud.agent.service;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to describe an available service.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Service {

    public static final String LOCAL = "LOCAL";

    /**
     * A local service sets application, environment, machineId and dataCenter all to LOCAL, is not
     * external, uses host as both hostname and ip, and has no protocol, so toUrl throws for it.
     */
    public static Service buildLocal(String serviceName, String host, Integer port) {
        return new Service(
                LOCAL, null, serviceName, false, host, host, port, null, LOCAL, LOCAL, LOCAL, null, null);
    }

    public static Service buildExternal(
            String application, String serviceName, String hostname, String ip, Integer port, ServiceProtocol serviceProtocol,
            String environment, String machineId, String dataCenter, Map<String, String> attributes) {
        return new Service(
                application, null, serviceName, true, hostname, ip, port, serviceProtocol, environment, machineId, dataCenter, null, attributes);
    }

    private String application;

    private String containerId;

    private String serviceName;

    /* Flag indicating if service is externally accessible */
    private Boolean external;

    private String hostname;

    private String ip;

    private Integer port;

    private ServiceProtocol serviceProtocol;

    private String environment;

    private String machineId;

    private String dataCenter;

    private Instant lastSeen;

    private Map<String, String> attributes = new HashMap<>();


    /**
     * Online only while no lastSeen time is recorded.
     */
    @JsonIgnore
    public boolean isOnline() {
        return lastSeen == null;
    }


    /**
     * Mixes serviceName, environment and attributes with the usual multiplier of 31. Instances
     * that differ only in host, port or data center share one id.
     */
    public int groupId() {
        int result = serviceName.hashCode();
        result = 31 * result + environment.hashCode();
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        return result;
    }


    public String toUrl() throws Exception {
        StringBuilder urlBuilder = new StringBuilder();
        if (this.serviceProtocol == null) throw new Exception("No service protocol configured.");
        switch (this.serviceProtocol) {
            case HTTPS:
                urlBuilder.append("https://");
                urlBuilder.append(this.hostname);
                if (port != 443) {
                    urlBuilder.append(":").append(port);
                }
                break;
            case HTTP:
                urlBuilder.append("http://");
                urlBuilder.append(this.hostname);
                if (port != 80) {
                    urlBuilder.append(":").append(port);
                }
                break;
            case TCP:
                urlBuilder.append("tcp://");
                urlBuilder.append(this.hostname);
                urlBuilder.append(":").append(port);
                break;
            case UDP:
                urlBuilder.append("udp://");
                urlBuilder.append(this.hostname);
                urlBuilder.append(":").append(port);
                break;
            default:
                throw new UnsupportedOperationException("Missing support for protocol: " + this.serviceProtocol);
        }
        return urlBuilder.toString();
    }


    /**
     * hostOrIp must not be null, since equals is called on it.
     */
    @JsonIgnore
    public boolean isMatchHostnameOrIp(String hostOrIp) {
        return hostOrIp.equals(hostname) || hostOrIp.equals(ip);
    }


    /**
     * Falls back to ip when hostname is null, empty or only whitespace.
     */
    @JsonIgnore
    public String getHostnameOrIp() {
        return StringUtils.isNotBlank(hostname) ? hostname : ip;
    }

}
