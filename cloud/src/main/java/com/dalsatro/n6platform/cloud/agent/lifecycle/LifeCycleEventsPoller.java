/*
 * Receives START and STOP lifecycle commands from the command poller and hands each one to the
 * registered listeners. On creation it registers its handler with the poller and opens the
 * lifecycle event log that it shares with every acknowledgement it creates. For each command the
 * handler logs the request, then calls isServiceReady or canShutdownService on every listener,
 * passing each its own acknowledgement. Listeners can be added at any time through register; until
 * one is added, requests are acknowledged at once.
 */
package com.dalsatro.n6platform.cloud.agent.lifecycle;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.agent.CloudAgentClient;
import com.dalsatro.n6platform.cloud.agent.cmd.Cmd;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmd;
import com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType;
import com.dalsatro.n6platform.cloud.agent.cmd.handler.CmdHandler;
import com.dalsatro.n6platform.cloud.agent.cmd.handler.CmdPoller;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;

import java.util.List;
import java.util.Set;

import static com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType.START;
import static com.dalsatro.n6platform.cloud.agent.cmd.LifeCycleCmdType.STOP;

@Singleton
public class LifeCycleEventsPoller implements LifeCycleEventListenerRegistrar {
    /**
     * Concurrent set, because register may run while the poller thread is iterating it in the
     * handler.
     */
    private final Set<LifeCycleEventListener> lifeCycleEventListeners = Sets.newConcurrentHashSet();

    private final CloudAgentClient cloudAgentClient;
    private final ContentLog<CloudLifecycleEvent> eventLog;


    @Inject
    public LifeCycleEventsPoller(CmdPoller cmdPoller, CloudAgentClient cloudAgentClient, ContentLogFactory contentLogFactory) {
        // The handler is registered only for START and STOP, so other command types never reach
        // it.
        cmdPoller.registerOld(List.of(START, STOP), buildCmdHandler());
        this.cloudAgentClient = cloudAgentClient;
        this.eventLog = contentLogFactory.create(
                CloudLifecycleEvent.class,
                new ContentMetaDataOverride("Log", "CloudLifecycleEvent", "Cloud.CloudLifecycleEvent"),
                true);
    }

    private CmdHandler buildCmdHandler() {
        return cmdMessage -> {
            Cmd cmd = cmdMessage.getCmd();
            // Commands whose type is not a lifecycle type pass through without being logged or
            // answered.
            if (cmd.getCmdType() instanceof LifeCycleCmdType) {
                LifeCycleCmd lifeCycleCmd = (LifeCycleCmd) cmd;
                // The incoming request is logged before any listener runs, so it is recorded even
                // if a listener throws.
                eventLog.log(new CloudLifecycleEvent(cmdMessage.getCreated(), cmdMessage.getTtlMs(), cmdMessage.getOrigin(), lifeCycleCmd));

                // Without registered listeners the command is acknowledged right away
                Set<LifeCycleEventListener> activeListeners = this.lifeCycleEventListeners.isEmpty() ?
                        Set.of(AckImmediatelyLifeCycleEventListener.INSTANCE) :
                        this.lifeCycleEventListeners;

                // Every listener gets its own acknowledgement, so with two listeners one request
                // can get two replies.
                for (LifeCycleEventListener lifeCycleEventListener : activeListeners) {
                    LifeCycleCmdType cmdType = lifeCycleCmd.getCmdType();
                    switch (cmdType) {
                        case START:
                            lifeCycleEventListener.isServiceReady(new LifeCycleCmdAcknowledge(cloudAgentClient, lifeCycleCmd, cmdMessage, eventLog));
                            break;
                        case STOP:
                            lifeCycleEventListener.canShutdownService(new LifeCycleCmdAcknowledge(cloudAgentClient, lifeCycleCmd, cmdMessage, eventLog));
                            break;
                        // Any lifecycle type other than START or STOP stops the loop with an
                        // exception.
                        default:
                            throw new UnsupportedOperationException(cmdType + " cmdType not supported");
                    }
                }
            }
        };
    }

    @Override
    public void register(LifeCycleEventListener lifeCycleEventListener) {
        // Adding the same listener twice has no effect; after the first listener is added, the
        // immediate acknowledgement is no longer used.
        lifeCycleEventListeners.add(lifeCycleEventListener);
    }
}
