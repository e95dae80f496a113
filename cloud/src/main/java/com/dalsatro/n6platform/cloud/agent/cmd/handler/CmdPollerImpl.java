/*
 * Polls command messages from the cloud agent on a scheduled job and passes each one to the
 * handlers registered for its command type (deprecated path) or its command key. Every
 * registration, and every change to the Cloud.useCloudAgent setting, checks again whether the job
 * should run: it runs only while the setting is on and at least one handler is registered. Each
 * run fetches messages newer than a moving timestamp and filters them through a de-duplicator. It
 * then logs each message and calls its handlers. The timestamp and the de-duplicator live inside
 * the job, so a stopped and restarted scheduler starts again with a fresh window.
 */
package com.dalsatro.n6platform.cloud.agent.cmd.handler;

import com.google.common.collect.Ordering;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.cloud.CloudModuleFunctionalArea;
import com.dalsatro.n6platform.cloud.agent.CloudAgentClient;
import com.dalsatro.n6platform.cloud.agent.check.CloudErrorEvent;
import com.dalsatro.n6platform.cloud.agent.check.CloudEventTracker;
import com.dalsatro.n6platform.cloud.agent.cmd.Cmd;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdDeDuplicator;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdMessage;
import com.dalsatro.n6platform.cloud.agent.cmd.CmdType;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.system.jobs.OkResult;
import com.dalsatro.n6platform.server.system.jobs.internal.JobFailure;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class CmdPollerImpl implements CmdPoller {

    /**
     * The same name is used to schedule the job and later to unregister it.
     */
    private static final String POLLER_JOB_NAME = CmdPoller.class.getSimpleName();

    private final JobScheduler jobScheduler;
    private final BooleanConfig useCloudAgent;
    private final DurationConfig pollingPeriod;
    private final CloudAgentClient cloudAgentClient;
    private final CloudEventTracker cloudEventTracker;
    private final ContentLog<CmdPollerEvent> eventLog;

    /**
     * The lock together with compare-and-set means a job is scheduled only on a false-to-true
     * change, so at most one poller job is active at a time.
     */
    private final AtomicBoolean schedulerStarted = new AtomicBoolean(false);
    /**
     * Concurrent maps holding concurrent key sets let registration run while the job is reading
     * handlers. A handler registered twice for the same key is stored once.
     */
    private final Map<String, Set<CmdHandler>> keyToHandlers = new ConcurrentHashMap<>();
    @Deprecated
    private final Map<CmdType, Set<CmdHandler>> typeToHandlers = new ConcurrentHashMap<>();

    @Inject
    public CmdPollerImpl(JobScheduler jobScheduler, CloudAgentClient cloudAgentClient, CloudEventTracker cloudEventTracker,
                         ContentLogFactory contentLogFactory,
                         @ModuleProperty("Cloud.useCloudAgent") BooleanConfig useCloudAgent,
                         @ModuleProperty("Cloud.cmd.pollingPeriod") DurationConfig pollingPeriod) {
        this.jobScheduler = jobScheduler;
        this.cloudAgentClient = cloudAgentClient;
        this.cloudEventTracker = cloudEventTracker;
        this.useCloudAgent = useCloudAgent;
        this.pollingPeriod = pollingPeriod;
        this.eventLog = contentLogFactory.create(CmdPollerEvent.class,
                new ContentMetaDataOverride("Log", "CmdPoller", "Cloud.CmdPoller"), true);
        // Turning the setting off unregisters the job, and turning it back on restarts it if any
        // handlers exist.
        useCloudAgent.addListener(this::startOrStopScheduler);
    }

    private boolean hasHandlers() {
        return hasOldHandlers() || hasAnyHandlers();
    }

    private boolean hasOldHandlers() {
        return !typeToHandlers.isEmpty();
    }

    private boolean hasAnyHandlers() {
        return !keyToHandlers.isEmpty();
    }

    @Override
    @Deprecated
    public void registerOld(List<CmdType> cmdTypes, CmdHandler cmdHandler) {
        // A handler set is created the first time a type is used. Nothing in this class removes
        // entries, so after any registration the handler check stays true.
        cmdTypes.forEach(type -> this.typeToHandlers.computeIfAbsent(type, cmdType -> ConcurrentHashMap.newKeySet()).add(cmdHandler));
        startOrStopScheduler();
    }

    @Override
    public void register(List<String> keys, CmdHandler cmdHandler)
    {
        keys.forEach(key -> this.keyToHandlers.computeIfAbsent(key, cmdType -> ConcurrentHashMap.newKeySet()).add(cmdHandler));
        startOrStopScheduler();
    }

    private void startOrStopScheduler() {
        // For example, with the setting on and one key registered the job starts. With the setting
        // off it is stopped, even if handlers exist.
        if (useCloudAgent.get() && (hasHandlers())) {
            startSchedulerIfNotStarted();
        } else {
            stopSchedulerIfStarted();
        }
    }

    private void startSchedulerIfNotStarted() {
        synchronized (schedulerStarted) {
            if (schedulerStarted.compareAndSet(false, true)) {
                // Each start builds a new job, so the polling window and the de-duplicator state
                // start over.
                jobScheduler.scheduleAtFixedRate(buildPollerJob(), 1000L, pollingPeriod, null, new BooleanConfig(true));
            }
        }
    }

    private Job buildPollerJob() {
        return new Job() {
            final CmdDeDuplicator cmdDeDuplicator = new CmdDeDuplicator();
            // The first window reaches 30 seconds back, so messages created shortly before the job
            // started are still fetched.
            Instant after = Instant.now().minus(30, ChronoUnit.SECONDS);

            @Override
            public String getName() {
                return POLLER_JOB_NAME;
            }

            @Override
            public JobResult run() {
                try {
                    // Only a successful poll moves the window forward. On failure, after keeps its
                    // old value and the next run asks for the same range again.
                    after = pollEvents(after, cmdDeDuplicator);
                } catch (Exception e) {
                    cloudEventTracker.trackEvent(new CloudErrorEvent("Cloud CMD messages polling job failure.",
                            "Failed to poll CMD messages.", e, null));
                    return new JobFailure(e);
                }
                return OkResult.INSTANCE;
            }

            @Override
            public FunctionalArea getFunctionalArea() {
                return CloudModuleFunctionalArea.INSTANCE;
            }
        };
    }


    /**
     * Messages are logged before their handlers run, so a message whose handler fails is still
     * logged. When a handler fails, its message and the ones after it are forgotten by the
     * de-duplicator, so the next poll hands them to the handlers again.
     */
    private Instant pollEvents(Instant after, CmdDeDuplicator cmdDeDuplicator) {
        // The one-element array lets the lambda below update the timestamp, because a captured
        // local variable must be effectively final.
        final Instant[] afterHolder = {after};
        Collection<CmdMessage> cmdMessages = cmdDeDuplicator.filter(cloudAgentClient.getCmdMessages(null, after));
        // An insertion-ordered copy. Each handled message is removed from it, so on failure it
        // holds the failing message and all the messages after it.
        Set<CmdMessage> unhandled = new LinkedHashSet<>(cmdMessages);
        try {
            cmdMessages.forEach(cmdMessage -> {
                eventLog.log(new CmdPollerEvent(cmdMessage.getCreated(), cmdMessage.getTtlMs(),
                        cmdMessage.getOrigin(), cmdMessage.getCmd()));
                callHandlersFor(cmdMessage);
                unhandled.remove(cmdMessage);
                // Moves the window to now minus five minutes unless it is already later, so it
                // never goes backwards. For example, with after at t and now at t+20 min it
                // becomes t+15 min. With no messages the window stays unchanged.
                afterHolder[0] = Ordering.natural().max(Instant.now().minus(5, ChronoUnit.MINUTES), afterHolder[0]);
            });
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here. The unhandled messages are released before the
            // rethrow, so the job's own catch still reports the failure.
            cmdDeDuplicator.forget(unhandled);
            throw e;
        }
        return afterHolder[0];
    }

    private void callHandlersFor(CmdMessage cmdMessage) {
        Cmd cmd = cmdMessage.getCmd();

        CmdType cmdType = cmd.getCmdType();
        String key = cmd.getKey();

        // Type handlers run before key handlers, so one message can reach both. If a type handler
        // throws, the key handlers for that message are not called.
        Set<CmdHandler> typeCmdHandlers = typeToHandlers.get(cmdType);
        if (typeCmdHandlers!=null)
            typeCmdHandlers.forEach(cmdHandler -> cmdHandler.handle(cmdMessage));

        // A command without a key is dispatched only through the type map.
        if (key != null) {
            Set<CmdHandler> keyCmdHandlers = keyToHandlers.get(key);
            if (keyCmdHandlers != null)
                keyCmdHandlers.forEach(cmdHandler -> cmdHandler.handle(cmdMessage));
        }
    }

    private void stopSchedulerIfStarted() {
        synchronized (schedulerStarted) {
            // A job is unregistered only when one was started, so repeated stop calls, such as a
            // registration made while the setting is off, do nothing.
            if (schedulerStarted.compareAndSet(true, false)) {
                jobScheduler.unregisterJob(POLLER_JOB_NAME);
            }
        }
    }

}
