/*
 * Lombok-generated data holder describing a deployment: its containers, per-host environment
 * variables, IP addresses, tags, update strategy and a free-form data map. Callers can list
 * container images, optionally narrowed to named containers, and attach file contents to the data
 * map under a prefixed key.
 */
package com.dalsatro.n6platform.cloud.agent.deployment;

import com.dalsatro.n6platform.cloud.UpdateStrategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Deployment {

    private String deploymentId;
    private String name;
    private String environment;
    private String containerHostname;
    private Map<String, String> tags;
    private UpdateStrategy updateStrategy;
    private List<Container> containers;
    private List<String> ipAddresses;
    private List<HostEnvironmentVariables> hostEnvironmentVariables;
    private String notes;
    private Integer secondsDelayBetweenContainerStarts;
    private Map<String, Object> data;

    public List<String> extractImages() {
        return extractImages(Collections.emptySet());
    }

    /**
     * A null or empty name set keeps every container; otherwise only listed names pass, so names
     * {"web"} over containers web and db yields only web's image. A null containers list gives an
     * empty list.
     */
    public List<String> extractImages(@Nullable Set<String> containerNames) {
        return containers != null
                ? containers.stream()
                             .filter(c -> Objects.isNull(containerNames)
                                     || containerNames.isEmpty()
                                     || containerNames.contains(c.getName()))
                             .map(Container::getImage)
                             .collect(Collectors.toList())
                : Collections.emptyList();
    }

    /**
     * Creates the data map on first use, then stores contents under "FILE:" plus the path, so
     * "/etc/a.conf" becomes "FILE:/etc/a.conf"; adding the same path again overwrites it.
     */
    public void addFile(String path, String contents) {
        if (data == null) {
            data = new HashMap<>();
        }
        data.put("FILE:" + path, contents);
    }
}
