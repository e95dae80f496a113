/*
 * Request carrying a single node id, bound by property name through its constructor.
 */
package com.dalsatro.n6platform.cloud.agent.node;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class NodeRequest {
    private String nodeId;

    @ConstructorProperties("nodeId")
    public NodeRequest(String nodeId) {
        this.nodeId = nodeId;
    }
}
