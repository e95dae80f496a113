/*
 * A mutable check result; Lombok generates accessors, value equality and toString, and the
 * no-arguments constructor lets JSON readers rebuild it field by field.
 */
package com.dalsatro.n6platform.cloud.monitoring;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The last status of one monitor check of one container, as reported to the cloud agent.
 */
@Data
@NoArgsConstructor
public class CheckStatus {
    private String deploymentId;
    private String containerId;
    private String deploymentName;
    private String environment;
    private String dataCenter;
    private String checkName;
    private String status;
    private String message;

    /**
     * Leaves dataCenter null; callers set it afterwards through the generated setter, as the rules
     * test does with setDataCenter.
     */
    public CheckStatus(String deploymentId, String containerId, String deploymentName, String environment,
                       String checkName, String status, String message) {
        this.deploymentId = deploymentId;
        this.containerId = containerId;
        this.deploymentName = deploymentName;
        this.environment = environment;
        this.checkName = checkName;
        this.status = status;
        this.message = message;
    }
}
