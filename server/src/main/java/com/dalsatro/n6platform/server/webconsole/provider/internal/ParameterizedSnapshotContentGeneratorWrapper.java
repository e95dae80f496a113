/*
 * Adapts a ParameterizedSnapshotContentGenerator to GenericContentGenerator by polling for full
 * snapshots and turning them into per-item events. Each subscribe builds a job that fetches the
 * next snapshot and raises an update for every item. It also raises a delete for each content id
 * present in the previous snapshot but missing from the new one. The job runs once at once,
 * raiseComplete follows, and then the job is scheduled at the configured period.
 * subscriptionToJobName lets unsubscribe and refresh find a subscription's job, and
 * setContentMetaData must be called before the first job run, because the job reads content ids
 * through it.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.ParameterizedSnapshotContentGenerator;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.content.form.FormProvider;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.system.jobs.internal.JobSchedulerImpl;
import com.dalsatro.n6platform.server.system.jobs.internal.ManagedJob;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class ParameterizedSnapshotContentGeneratorWrapper<T, U> implements GenericContentGenerator<T, U> {

    private final ParameterizedSnapshotContentGenerator<T, U> snapshotContentGenerator;
    private final JobScheduler jobScheduler;
    private final DurationConfig timerUpdatePeriod;
    private final WebConsoleProvider webConsoleProvider;
    private final Object underlyingContentGenerator;
    /**
     * Gives each job a unique suffix across all subscriptions; for example, content type "Alarm"
     * yields "Snapshot Alarm.1", then "Snapshot Alarm.2" on the next subscribe.
     */
    private final AtomicLong count = new AtomicLong();

    private ContentMetaData<T, U> contentMetaData;

    public ParameterizedSnapshotContentGeneratorWrapper(ParameterizedSnapshotContentGenerator<T, U> snapshotContentGenerator, Object underlyingContentGenerator, JobScheduler jobScheduler, DurationConfig timerUpdatePeriod, WebConsoleProvider webConsoleProvider) {
        this.snapshotContentGenerator = snapshotContentGenerator;
        this.underlyingContentGenerator = underlyingContentGenerator;
        this.jobScheduler = jobScheduler;
        this.timerUpdatePeriod = timerUpdatePeriod;
        this.webConsoleProvider = webConsoleProvider;
    }

    public void setContentMetaData(ContentMetaData<T, U> contentMetaData) {
        this.contentMetaData = contentMetaData;
    }

    /**
     * Holds the current job name per subscription; unsubscribe removes the entry.
     */
    private final ConcurrentMap<SubscriptionContext, String> subscriptionToJobName = new ConcurrentHashMap<>();

    @Override
    public void subscribe(SubscriptionContext subscriptionContext) {
        // Previous snapshot keyed by content id, private to this subscription's job; it starts
        // empty, so the first run raises no deletes.
        AtomicReference<Map<Object, T>> subscriptionSnapshotRef = new AtomicReference<>(new ConcurrentHashMap<>());
        final String jobName = "Snapshot " + subscriptionContext.getContentType() + "." + count.incrementAndGet();
        // A repeated subscribe for the same context replaces the earlier job.
        final String previousJobName = subscriptionToJobName.put(subscriptionContext, jobName);
        if (previousJobName != null) {
            jobScheduler.unregisterJob(previousJobName);
        }
        Job job = new Job() {
            @Override
            public String getName() {
                return jobName;
            }

            @Override
            public JobResult run() {

                // A shut-down context removes its own job and returns without fetching a snapshot.
                if (subscriptionContext.isShutdown()) {
                    unsubscribe(subscriptionContext);
                    return JobResults.success();
                }

                Responsible.handOver(snapshotContentGenerator.getClass());
                Collection<T> collection;
                try {
                    collection = snapshotContentGenerator.nextSnapshot(subscriptionContext);
                    // A null snapshot fails this assertion, and the finally still takes
                    // Responsible back.
                    AssertionUtils.assertTrue(collection != null, "snapshotContentGenerator.nextSnapshot must not return null");
                } finally {
                    Responsible.takeBack();
                }
                final Map<Object, T> newSnapshot = new ConcurrentHashMap<>();
                for (T t : collection) {
                    final U contentId = contentMetaData.getContentId(t);
                    // Items with a null content id are still raised as updates but are not
                    // tracked, so they never get a delete. Example: previous ids {1,2} and new ids
                    // 2,3 raise updates for 2 and 3 and a delete for 1.
                    if (contentId != null) {
                        newSnapshot.put(contentId, t);
                    }
                    subscriptionContext.raiseUpdate(t);
                }
                // raiseDelete receives the content id key, not the item.
                subscriptionSnapshotRef.get().keySet().stream()
                        .filter(key -> !newSnapshot.containsKey(key)).forEach(subscriptionContext::raiseDelete);
                // Replacing the whole map means the next run compares only against this snapshot.
                subscriptionSnapshotRef.set(newSnapshot);
                return JobResults.success();
            }

            @Override
            public FunctionalArea getFunctionalArea() {
                return webConsoleProvider.getWebconsole();
            }
        };
        // Runs the first snapshot on the caller's thread through Guards.unchecked, so the
        // subscriber has the initial items before raiseComplete.
        Guards.unchecked((CheckedRunnable) job::run);
        subscriptionContext.raiseComplete();
        // The initial delay equals the period in milliseconds, so the next run comes one period
        // after the immediate one.
        jobScheduler.scheduleAtFixedRate(job, timerUpdatePeriod.getMilliseconds(), timerUpdatePeriod, null, new BooleanConfig(true));
    }

    @Override
    public void unsubscribe(SubscriptionContext<T, U> subscriptionContext) {
        // An unknown subscription is a no-op.
        final String jobName = subscriptionToJobName.get(subscriptionContext);
        if (jobName != null) {
            jobScheduler.unregisterJob(jobName);
            subscriptionToJobName.remove(subscriptionContext);
        }
    }

    @Override
    public void refresh(SubscriptionContext<T, U> subscriptionContext) {
        final String jobName = subscriptionToJobName.get(subscriptionContext);
        if (jobName != null) {
            // Requires the scheduler to be a JobSchedulerImpl, since the cast throws otherwise;
            // the job then runs on the caller's thread.
            final ManagedJob job = ((JobSchedulerImpl) jobScheduler).getJob(jobName);
            if (job != null) {
                job.run();
            }
        }
    }

    @Override
    public T contentForId(U contentId) {
        Responsible.handOver(snapshotContentGenerator.getClass());
        try {
            // The underlying generator must implement ContentForIdProvider or the cast throws;
            // supportsContentForIdProvider reports this in advance.
            return (T) ((ContentForIdProvider) underlyingContentGenerator).contentForId(contentId);
        } finally {
            Responsible.takeBack();
        }
    }

    @Override
    public Form getForm(SubscriptionContext<T, U> subscriptionContext) {
        if (FormProvider.class.isAssignableFrom(underlyingContentGenerator.getClass())) {
            return ((FormProvider) underlyingContentGenerator).getForm(subscriptionContext);
        }
        return null;
    }

    @Override
    public boolean supportsContentForIdProvider() {
        return ContentForIdProvider.class.isAssignableFrom(underlyingContentGenerator.getClass());
    }

    @Override
    public Object getUnderlyingContentGenerator() {
        return underlyingContentGenerator;
    }

    @Override
    public ContentMetaData<T, U> createContentMetaData(ContentMetaDataOverride contentMetaDataOverride, InvokerInstanceProvider<T> invokerInstanceProvider, ModuleConfiguration moduleConfiguration) {
        // Passes true as the last argument where the stateless wrapper passes false.
        return new ContentMetaData<T, U>(contentMetaDataOverride, snapshotContentGenerator.getContentClass(), invokerInstanceProvider, moduleConfiguration, true);
    }
}
