/*
 * Sends one lifecycle command message back to whoever sent the request it wraps, so a listener can
 * acknowledge it, report failure or stream log text. Each reply copies the request's key and
 * group, swaps origin and target, gets a one-minute time to live, is sent through the cloud agent
 * client and is then written to the shared lifecycle event log. An instance holds only the request
 * it was built for; its methods keep no state, so they may be called more than once.
 */
package com.dalsatro.n6platform.cloud.agent.lifecycle;

import com.google.common.collect.ImmutableMap;
import com.dalsatro.n6platform.cloud.agent.CloudAgentClient;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;

import java.util.Map;

import static com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType.FAILED;
import static com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType.LOG;
import static com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType.START;
import static com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType.STARTED;
import static com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType.STOP;
import static com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType.STOPPED;

public class LifeCycleCmdAcknowledge {
    /**
     * 1000 * 60 * 1 = 60,000 ms, one minute, used for every reply whatever the request's own time
     * to live.
     */
    private static final long LIFECYCLE_MESSAGE_TTL_MS = 1000 * 60 * 1L;

    /**
     * Pairs each request type with its success reply; only START and STOP are present.
     */
    private static final Map<LifeCycleCmdType, LifeCycleCmdType> requestReplyMap = ImmutableMap.of(
            START, STARTED,
            STOP, STOPPED
    );

    private final CloudAgentClient cloudAgentClient;
    private final LifeCycleCmd lifeCycleCmd;
    private final CmdMessage cmdMessage;
    private final ContentLog<CloudLifecycleEvent> eventLog;

    LifeCycleCmdAcknowledge(CloudAgentClient cloudAgentClient, LifeCycleCmd lifeCycleCmd, CmdMessage cmdMessage, ContentLog<CloudLifecycleEvent> eventLog) {
        this.cloudAgentClient = cloudAgentClient;
        this.lifeCycleCmd = lifeCycleCmd;
        this.cmdMessage = cmdMessage;
        this.eventLog = eventLog;
    }

    /**
     * Replies with the mapped success type, for example STARTED for START and STOPPED for STOP.
     */
    public void acknowledged() {
        // Target and origin are swapped so the reply travels back to the node that sent the
        // request.
        CmdMessage replyCmdMsg = CmdMessage.withCmd(new LifeCycleCmd(lifeCycleCmd.getKey(), lifeCycleCmd.getGroup(), requestReplyMap.get(lifeCycleCmd.getCmdType()), null))
                .origin(cmdMessage.getTarget())
                .target(cmdMessage.getOrigin())
                .ttlMs(LIFECYCLE_MESSAGE_TTL_MS)
                .build();

        // The reply is sent before it is logged, so a send that throws leaves no log entry.
        cloudAgentClient.sendCmdMessage(replyCmdMsg);
        eventLog.log(new CloudLifecycleEvent(replyCmdMsg.getCreated(), replyCmdMsg.getTtlMs(), replyCmdMsg.getOrigin(), (LifeCycleCmd) replyCmdMsg.getCmd()));
    }

    /**
     * Replies with FAILED and no message, whatever the request type was.
     */
    public void failed() {
        CmdMessage replyCmdMsg = CmdMessage.withCmd(new LifeCycleCmd(lifeCycleCmd.getKey(), lifeCycleCmd.getGroup(), FAILED, null))
                .origin(cmdMessage.getTarget())
                .target(cmdMessage.getOrigin())
                .ttlMs(LIFECYCLE_MESSAGE_TTL_MS)
                .build();

        cloudAgentClient.sendCmdMessage(replyCmdMsg);
        eventLog.log(new CloudLifecycleEvent(replyCmdMsg.getCreated(), replyCmdMsg.getTtlMs(), replyCmdMsg.getOrigin(), (LifeCycleCmd) replyCmdMsg.getCmd()));
    }

    /**
     * Sends the given text as a LOG reply, so progress can be reported before the final
     * acknowledgement.
     */
    public void log(String message) {
        CmdMessage replyCmdMsg = CmdMessage.withCmd(new LifeCycleCmd(lifeCycleCmd.getKey(), lifeCycleCmd.getGroup(), LOG, message))
                .origin(cmdMessage.getTarget())
                .target(cmdMessage.getOrigin())
                .ttlMs(LIFECYCLE_MESSAGE_TTL_MS)
                .build();

        cloudAgentClient.sendCmdMessage(replyCmdMsg);
        eventLog.log(new CloudLifecycleEvent(replyCmdMsg.getCreated(), replyCmdMsg.getTtlMs(), replyCmdMsg.getOrigin(), (LifeCycleCmd) replyCmdMsg.getCmd()));
    }

    /**
     * Returns the request's own time to live, not the reply's one-minute value, as the time a
     * listener has to answer.
     */
    public long acknowledgeTimeout() {
        return this.cmdMessage.getTtlMs();
    }
}
