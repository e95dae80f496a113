/*
 * Adapts a TimerBasedContentGenerator to the GenericContentGenerator contract by turning each
 * subscription into a job that the JobScheduler runs at a fixed rate, calling the generator's
 * update on every tick. A concurrent map from subscription context to job name is the state that
 * links subscribe, unsubscribe and refresh: subscribe records the name, unsubscribe drops it and
 * unregisters the job, and refresh looks it up and runs the job at once. Calls into the generator
 * are bracketed by Responsible handOver and takeBack, so the work is attributed to the generator's
 * class. Optional abilities, content by id and forms, are found by checking which interfaces the
 * generator's class implements.
 */
package com.dalsatro.n6platform.server.webconsole.provider.internal;

import com.dalsatro.n6platform.server.core.config.internal.ModuleConfiguration;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.TimerBasedContentGenerator;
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
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

class TimerBasedContentGeneratorWrapper<T, U> implements GenericContentGenerator<T, U> {
    private final TimerBasedContentGenerator<T, U> timerBasedContentGenerator;
    private final JobScheduler jobScheduler;
    private final DurationConfig timerUpdatePeriod;
    private final WebConsoleProvider webConsoleProvider;
    /**
     * Suffix for job names, so each subscribe gets a distinct name even for the same content type,
     * for example "Timer X.1" and then "Timer X.2".
     */
    private final AtomicLong count = new AtomicLong();
    /**
     * Holds the current job name for each subscription; a context maps to at most one name at a
     * time.
     */
    private final ConcurrentMap<SubscriptionContext, String> subscriptionToJobName = new ConcurrentHashMap<>();

    public TimerBasedContentGeneratorWrapper(final TimerBasedContentGenerator<T, U> timerBasedContentGenerator,
                                             final JobScheduler jobScheduler,
                                             final DurationConfig timerUpdatePeriod,
                                             final WebConsoleProvider webConsoleProvider) {
        this.timerBasedContentGenerator = timerBasedContentGenerator;
        this.jobScheduler = jobScheduler;
        this.timerUpdatePeriod = timerUpdatePeriod;
        this.webConsoleProvider = webConsoleProvider;
    }

    @Override
    public void subscribe(final SubscriptionContext subscriptionContext) {
        // The counter only grows, so the new name never equals the name it replaces, and
        // unregistering the previous job below cannot remove the job being created here.
        final String jobName = "Timer " + subscriptionContext.getContentType() + "." + count.incrementAndGet();
        // A repeated subscribe for the same context replaces the earlier job.
        final String previousJobName = subscriptionToJobName.put(subscriptionContext, jobName);
        if (previousJobName != null) {
            jobScheduler.unregisterJob(previousJobName);
        }
        final Job job = new Job() {
            @Override
            public String getName() {
                return jobName;
            }

            @Override
            public JobResult run() {
                // A shut-down context stops its own timer from inside the job by dropping its
                // mapping and unregistering the job; that run still reports success.
                if (subscriptionContext.isShutdown()) {
                    unsubscribe(subscriptionContext);
                } else {
                    // takeBack sits in finally so the handover stays balanced even when update
                    // throws.
                    Responsible.handOver(timerBasedContentGenerator.getClass());
                    try {
                        timerBasedContentGenerator.update(subscriptionContext);
                    } finally {
                        Responsible.takeBack();
                    }
                }
                return JobResults.success();
            }

            @Override
            public FunctionalArea getFunctionalArea() {
                return webConsoleProvider.getWebconsole();
            }
        };
        // Runs the job once on the calling thread before scheduling, and raises completion only
        // after that first update, so the subscriber has content before the timer starts.
        Guards.unchecked((CheckedRunnable) () -> {
            job.run();
            subscriptionContext.raiseComplete();
        });
        // With an initial delay of 0, the first scheduled tick can follow the synchronous run
        // almost at once; later ticks use the configured period.
        jobScheduler.scheduleAtFixedRate(job, 0, timerUpdatePeriod, null, new BooleanConfig(true));
    }

    @Override
    public void unsubscribe(SubscriptionContext<T, U> subscriptionContext) {
        // Reads the name before removing it so the job is unregistered only if a mapping existed;
        // unsubscribing an unknown context does nothing.
        final String jobName = subscriptionToJobName.get(subscriptionContext);
        subscriptionToJobName.remove(subscriptionContext);
        if (jobName != null) {
            jobScheduler.unregisterJob(jobName);
        }
    }

    @Override
    public void refresh(SubscriptionContext<T, U> subscriptionContext) {
        final String jobName = subscriptionToJobName.get(subscriptionContext);
        if (jobName != null) {
            // The cast needs the scheduler to be a JobSchedulerImpl, otherwise it throws
            // ClassCastException; the job runs on the caller's thread, outside its schedule, and
            // is skipped if it is no longer registered.
            final ManagedJob job = ((JobSchedulerImpl) jobScheduler).getJob(jobName);
            if (job != null) {
                job.run();
            }
        }
    }

    @Override
    public T contentForId(final U contentId) {
        Responsible.handOver(timerBasedContentGenerator.getClass());
        try {
            // The cast works only when the generator implements ContentForIdProvider, which
            // supportsContentForIdProvider reports; otherwise it throws ClassCastException.
            return ((ContentForIdProvider<T, U>) timerBasedContentGenerator).contentForId(contentId);
        } finally {
            Responsible.takeBack();
        }
    }

    @Override
    public Form getForm(final SubscriptionContext<T, U> subscriptionContext) {
        // Returns null when the generator does not implement FormProvider.
        return FormProvider.class.isAssignableFrom(timerBasedContentGenerator.getClass()) ?
                ((FormProvider<T, U>) timerBasedContentGenerator).getForm(subscriptionContext) : null;
    }

    @Override
    public boolean supportsContentForIdProvider() {
        return ContentForIdProvider.class.isAssignableFrom(timerBasedContentGenerator.getClass());
    }

    @Override
    public Object getUnderlyingContentGenerator() {
        return timerBasedContentGenerator;
    }

    @Override
    public ContentMetaData<T, U> createContentMetaData(final ContentMetaDataOverride contentMetaDataOverride,
                                                       final InvokerInstanceProvider<T> invokerInstanceProvider,
                                                       final ModuleConfiguration moduleConfiguration) {
        return new ContentMetaData<>(contentMetaDataOverride,
                timerBasedContentGenerator.getContentClass(),
                invokerInstanceProvider,
                moduleConfiguration,
                true);
    }
}
