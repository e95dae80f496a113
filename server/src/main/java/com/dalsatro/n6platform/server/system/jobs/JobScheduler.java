package com.dalsatro.n6platform.server.system.jobs;

import com.google.inject.ImplementedBy;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.CronScheduleConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.system.jobs.internal.JobSchedulerImpl;

/**
 * Guice uses JobSchedulerImpl when no explicit binding exists. In that implementation,
 * unregisterJob and runNow do nothing for an unknown name. A run-once job leaves isJobScheduled
 * after its run, because its removal callback takes the name out of the job map.
 */
@ImplementedBy(JobSchedulerImpl.class)
public interface JobScheduler {
    /**
     * Schedules job to be executed at fixed rate. Job will be schedule to execute with fixedRatePeriod period. If at the time there is no threads in pool to release,
     * Job will be placed in the queue and scheduled for execution at next timepoint (i.e. initialDelayMs=10000, fixedRatePeriod=2000, then Job will
     * be scheduled at 10000,12000,14000,...)
     * There is no guarantee that Job will wait fixedRatePeriod after execution to be scheduled again.
     *
     * Job should have unique name, and if Job with the same id will be added later, JobScheduler will throw exception.
     *
     * @param job job to schedule
     * @param initialDelayMs initial delay before first execution
     * @param fixedRatePeriod fixed rate period
     * @param maxDuration max allowed time Job should spend in queue and during execution.
     * @param enabled property that specifies if job can be executed or not.
     * @throws com.dalsatro.n6platform.server.core.exceptions.ServerApiException if Job with the same name (given by getName() method)
     *         is already scheduled
     */
    void scheduleAtFixedRate(Job job, long initialDelayMs, DurationConfig fixedRatePeriod, DurationConfig maxDuration, BooleanConfig enabled);


    /**
     * Schedules job to be executed according to given cron schedule. If at the time there is no threads in pool to release,
     * Job will be placed in the queue and scheduled for execution at time, occurring after job completion time.
     *
     * Job should have unique name, and if Job with the same name will be added later, JobScheduler will throw exception.
     *
     * @param job job to schedule
     * @param cronSchedule cron schedule for the job
     * @param maxDuration max allowed time Job should spend in queue and during execution.
     * @param enabled property that specifies if job can be executed or not.
     * @throws com.dalsatro.n6platform.server.core.exceptions.ServerApiException if Job with the same name (given by getName() method)
     *         is already scheduled
     */
    void scheduleWithCronSchedule(Job job, CronScheduleConfig cronSchedule, DurationConfig maxDuration, BooleanConfig enabled);

    /**
     * Schedules job to be executed after given delay. If pool is busy, job will be placed in queue.
     *
     * Job should have unique name, and if Job with the same id will be added later, JobScheduler will throw exception.
     *
     * @param job job to schedule
     * @param runAfterDuration delay
     * @param maxDuration max allowed time Job should spend in queue and during execution.
     * @param enabled property that specifies if job can be executed or not.
     * @throws com.dalsatro.n6platform.server.core.exceptions.ServerApiException if Job with the same name (given by getName() method)
     *         is already scheduled
     */
    void scheduleOnce(Job job, DurationConfig runAfterDuration, DurationConfig maxDuration, BooleanConfig enabled);

    /**
     * Schedules job to be executed after given delay. If pool is busy, job will be placed in queue.
     *
     * Job will run only once, and it will NOT be rescheduled. After performing one job, job will be unregistered.
     *
     * Job should have unique name, and if Job with the same id will be added later, JobScheduler will throw exception.
     *
     * @param job job to schedule
     * @param runAfterDuration delay
     * @param maxDuration max allowed time Job should spend in queue and during execution.
     * @param enabled property that specifies if job can be executed or not.
     * @param onComplete to be executed after job
     * @throws com.dalsatro.n6platform.server.core.exceptions.ServerApiException if Job with the same name (given by getName() method)
     *         is already scheduled
     */
    void scheduleOnce(Job job, DurationConfig runAfterDuration, DurationConfig maxDuration, BooleanConfig enabled, Runnable onComplete);

    /**
     * Unregisters job: removes registration and scheduled job.
     * @param name name of the job
     */
    void unregisterJob(String name);

    /**
     * Checks if job is scheduled
     * @param jobName name of the job
     * @return {@code true} if job is still scheduled
     */
    boolean isJobScheduled(String jobName);

    /**
     * Runs job right now.
     * @param name name of the job
     */
    void runNow(String name);

}
