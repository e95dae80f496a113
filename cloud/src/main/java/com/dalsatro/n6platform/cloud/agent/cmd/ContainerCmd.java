/*
 * Command aimed at one container of a deployment, carrying its name, deployment id, group, IP
 * address and a ContainerCmdType. Lombok generates the accessors, with setters only for group and
 * ipAddress. Jackson binds through the annotated constructor.
 */
package com.dalsatro.n6platform.cloud.agent.cmd;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.ConstructorProperties;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"containerName", "deploymentId", "group", "ipAddress", "cmdType"})))
public class ContainerCmd implements Cmd {

    private final String containerName;

    private final String deploymentId;

    private String group;

    private String ipAddress;

    private final ContainerCmdType cmdType;

    @Override
    @JsonIgnore
    public String getKey() {
        // Key is the container name followed by the unpadded Base64 of ipAddress plus ":-1"; a
        // null ipAddress is encoded as the text "null:-1".
        return containerName + generateNodeId(ipAddress, -1);
    }

    private String generateNodeId(String localIpAddress, int port) {
        String address = localIpAddress + ":" + port;
        return Base64.getEncoder()
                .withoutPadding()
                .encodeToString(address.getBytes());
    }
}
