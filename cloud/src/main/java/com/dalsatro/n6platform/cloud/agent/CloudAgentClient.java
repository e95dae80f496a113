/*
 * Declares the operations available against a cloud agent. These cover querying nodes and
 * containers, reading a container's log, exchanging check statuses, events, container metadata and
 * command messages, and fetching an installer script. When no explicit binding exists, Guice falls
 * back to CloudAgentClientImpl.
 */
package com.dalsatro.n6platform.cloud.agent;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.container.ContainerLog;
import com.dalsatro.n6platform.cloud.agent.container.ContainerMetaData;
import com.dalsatro.n6platform.cloud.agent.container.ContainerState;
import com.dalsatro.n6platform.cloud.agent.event.Event;
import com.dalsatro.n6platform.cloud.agent.node.Node;
import com.dalsatro.n6platform.cloud.monitoring.CheckStatus;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@ImplementedBy(CloudAgentClientImpl.class)
public interface CloudAgentClient {

    boolean isActive();

    /**
     * Takes an IP address; the implementation forwards it without waiting for a reply.
     */
    void hint(String ip);

    List<Node> getAllNodesByFilters(Map<String, String> params);

    ContainerState getContainer(String containerId);

    List<ContainerState> getAllContainers();

    /**
     * The host is supplied separately, so the log can come from a host other than the configured
     * agent.
     */
    ContainerLog getContainerLogStream(String host, String containerId);

    void reportCheckStatuses(Collection<CheckStatus> checkStatuses);

    List<CheckStatus> getAllCheckStatuses();

    List<Event> getAllEvents();

    void clearAllEvents();

    void reportContainerMetaData(ContainerMetaData containerMetaData);

    Collection<ContainerMetaData> getAllContainerMetaData();

    String getCloudAgentInstallerScript();

    /**
     * In the implementation, either argument may be null, and that filter is then left out of the
     * request.
     */
    List<CmdMessage> getCmdMessages(List<String> keys, Instant after);

    void sendCmdMessage(CmdMessage cmdMessage);
}
