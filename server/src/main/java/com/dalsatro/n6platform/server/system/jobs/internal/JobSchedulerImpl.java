/*
 * Guice singleton that holds every job, keyed by job name in a concurrent map. Each schedule call
 * wraps the Job in a ManagedJob subclass and registers it under its name. It then builds a
 * ScheduleTask from the shared executors and listener list, submits that task once to the
 * single-thread task scheduler after the initial delay, and stores the returned future on the
 * ManagedJob. A cached pool capped by the maximum-pool-size setting and a separate single-thread
 * timeout scheduler are passed to every ScheduleTask. Lookup, unregister and runNow act by name
 * and ignore unknown names, and shutdown stops all three executors at once.
 */
package com.dalsatro.n6platform.server.system.jobs.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.CronScheduleConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.system.threads.ExecutorServiceProvider;
import com.dalsatro.n6platform.util.basic.Runnables;
import com.dalsatro.n6platform.util.concurrency.DefaultTimeoutScheduler;
import com.dalsatro.n6platform.util.concurrency.TimeoutScheduler;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Singleton
public class JobSchedulerImpl implements JobScheduler, LifeCycleComponent {
    //scheduler needed just to schedule task. Once task scheduled, it should be moved to Thread Pool to release scheduler ASAP
    private final ScheduledExecutorService taskSchedulerService;
    //timeout scheduler needed to schedule timeout task
    private final ScheduledExecutorService timeoutSchedulerService;
    private final ExecutorService taskThreadPool;
    private final TimeoutScheduler timeoutScheduler;
    /**
     * Maps name to ManagedJob; the name is the uniqueness key, so a second job with the same
     * getName() is refused in registerJob.
     */
    private final ConcurrentMap<String, ManagedJob> jobMap = new ConcurrentHashMap<>();
    private final IncidentTracker incidentTracker;

    private final ContentLogFactory contentLogFactory;

    /**
     * Copy-on-write list, so adding a listener never disturbs a concurrent iteration; the same
     * instance goes to every ScheduleTask.
     */
    private final List<JobResultListener> listeners = new CopyOnWriteArrayList<>();

    @Inject
    public JobSchedulerImpl(ExecutorServiceProvider executorServiceProvider, LifeCycleManager lifeCycleManager,
                            IncidentTracker incidentTracker, ContentLogFactory contentLogFactory,
                            @ModuleProperty("Server.system.jobs.maximumPoolSize") IntegerConfig maximumPoolSize) {

        this.incidentTracker = incidentTracker;
        this.taskSchedulerService = executorServiceProvider.newSingleThreadScheduledExecutor(JobSchedulerImpl.class, "Job Scheduler");
        this.timeoutSchedulerService = executorServiceProvider.newSingleThreadScheduledExecutor(JobSchedulerImpl.class, "Job Timeout Scheduler");
        this.taskThreadPool = executorServiceProvider.newCachedThreadPool(JobSchedulerImpl.class, "Job Executor", maximumPoolSize);
        // The cast requires the provider's single-thread scheduled executor to be a
        // ScheduledThreadPoolExecutor; otherwise construction fails with ClassCastException.
        this.timeoutScheduler = new DefaultTimeoutScheduler((ScheduledThreadPoolExecutor) this.timeoutSchedulerService);
        this.contentLogFactory = contentLogFactory;
        lifeCycleManager.register(this);
    }

    @Override
    public void scheduleAtFixedRate(Job job, long initialDelayMs, DurationConfig period, DurationConfig maxDuration, BooleanConfig enabled) {
        FixedRateJob fixedRateJob = new FixedRateJob(job, period, maxDuration, incidentTracker, enabled, contentLogFactory);
        // Registration comes before scheduling: a duplicate name throws here, so no task is ever
        // submitted for the refused job.
        registerJob(job, fixedRateJob);
        ScheduleTask scheduleTask = new ScheduleTask(fixedRateJob, taskSchedulerService, taskThreadPool, timeoutScheduler, listeners);
        // The first run is submitted here after initialDelayMs; the future is kept so
        // ManagedJob.shutdown can cancel it.
        ScheduledFuture<?> schedule = taskSchedulerService.schedule(scheduleTask, initialDelayMs, TimeUnit.MILLISECONDS);
        fixedRateJob.setSchedule(schedule);
    }

    @Override
    public void scheduleWithCronSchedule(Job job, CronScheduleConfig cronSchedule, DurationConfig maxDuration, BooleanConfig enabled) {
        CronJob cronJob = new CronJob(job, cronSchedule, maxDuration, incidentTracker, enabled, contentLogFactory);
        registerJob(job, cronJob);
        ScheduleTask scheduleTask = new ScheduleTask(cronJob, taskSchedulerService, taskThreadPool, timeoutScheduler, listeners);
        // getDelayToNextRun also records the targeted fire instant in the CronJob, so that instant
        // is not handed out again.
        ScheduledFuture<?> schedule = taskSchedulerService.schedule(scheduleTask, cronJob.getDelayToNextRun(), TimeUnit.MILLISECONDS);
        cronJob.setSchedule(schedule);
    }

    @Override
    public void unregisterJob(String name) {
        // Removed first, so isJobScheduled turns false and the name can be reused before the job's
        // listeners and schedule are torn down.
        ManagedJob managedJob = jobMap.remove(name);
        if (managedJob != null) {
            managedJob.shutdown();
        }
    }

    @Override
    public boolean isJobScheduled(String jobName) {
        // True for any registered job, including disabled ones; a run-once job stays registered
        // until the remove callback it was given is invoked.
        return jobMap.containsKey(jobName);
    }

    @Override
    public void scheduleOnce(Job job, DurationConfig runAfterDuration, DurationConfig maxDuration, BooleanConfig enabled) {
        scheduleOnce(job, runAfterDuration, maxDuration, enabled, Runnables.doNothing());
    }

    @Override
    public void scheduleOnce(Job job, DurationConfig runAfterDuration, DurationConfig maxDuration, BooleanConfig enabled, Runnable onComplete) {
        // The delay is read once here; the job also gets a callback that drops its name from
        // jobMap, plus the caller's onComplete.
        RunOnceJob runOnceJob = new RunOnceJob(job, runAfterDuration.getMilliseconds(), maxDuration, incidentTracker, enabled,
                () -> jobMap.remove(job.getName()), onComplete, contentLogFactory);
        registerJob(job, runOnceJob);
        ScheduledFuture<?> schedule = taskSchedulerService.schedule(new ScheduleTask(runOnceJob, taskSchedulerService, taskThreadPool, timeoutScheduler, listeners), runAfterDuration.getMilliseconds(), TimeUnit.MILLISECONDS);
        runOnceJob.setSchedule(schedule);
    }

    @Override
    public void runNow(String name) {
        ManagedJob managedJob = jobMap.get(name);
        if (managedJob != null) {
            managedJob.runNow();
        }
    }

    private void registerJob(Job job, ManagedJob managedJob) {
        // putIfAbsent makes the name check and the insert atomic, so two concurrent registrations
        // of one name cannot both succeed.
        ManagedJob existing = jobMap.putIfAbsent(job.getName(), managedJob);

        if (existing != null) {
            // The refused job is shut down, so the listeners it added to its settings go too.
            managedJob.shutdown();
            throw new ServerApiException("Job already registered", "Job", job.getName());
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts running threads, so a job inside Job.run may see an
        // InterruptedException, which ManagedJob counts as a timeout.
        taskSchedulerService.shutdownNow();
        timeoutSchedulerService.shutdownNow();
        taskThreadPool.shutdownNow();
    }

    public Set<String> getJobNames() {
        // Read-only live view of the key set: names added or removed later show through, so
        // callers must tolerate getJob returning null.
        return Collections.unmodifiableSet(jobMap.keySet());
    }

    public ManagedJob getJob(String name) {
        return jobMap.get(name);
    }

    public void addListener(JobResultListener jobResultListener) {
        listeners.add(jobResultListener);
    }
}
