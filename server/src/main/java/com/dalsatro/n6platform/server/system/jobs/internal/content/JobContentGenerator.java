/*
 * Supplies the job content type by building a JobContent for each job the scheduler knows, either
 * as a full sorted snapshot or for a single job name. It registers itself with the content
 * registry in its constructor, so creating the singleton is enough to make the content available.
 * Each call builds new JobContent objects, so every snapshot captures each job's last result
 * afresh.
 */
package com.dalsatro.n6platform.server.system.jobs.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.system.jobs.internal.JobSchedulerImpl;
import com.dalsatro.n6platform.server.system.jobs.internal.ManagedJob;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Job Model content provider.
 */
@Singleton
public class JobContentGenerator implements SnapshotContentGenerator<JobContent, String>, ContentForIdProvider<JobContent, String> {

    private final JobSchedulerImpl jobScheduler;
    private final ModuleInfoProvider moduleInfoProvider;

    @Inject
    public JobContentGenerator(JobSchedulerImpl jobScheduler, ModuleInfoProvider moduleInfoProvider,
                               ContentRegistry contentRegistry) {
        this.jobScheduler = jobScheduler;
        this.moduleInfoProvider = moduleInfoProvider;
        // Both fields are assigned before registering, so the registry never holds this generator
        // with unset fields.
        contentRegistry.register(this);
    }

    @Override
    public Class<JobContent> getContentClass() {
        return JobContent.class;
    }

    @Override
    public Collection<JobContent> nextSnapshot() {
        List<JobContent> result = new ArrayList<>();
        for (String jobName : jobScheduler.getJobNames()) {
            JobContent job = contentForId(jobName);
            // contentForId returns null when the scheduler has no job under the name, and such
            // names are left out of the snapshot.
            if (job != null) {
                result.add(job);
            }
        }

        // Orders by module with jobs lacking module info placed last, then by job name; two jobs
        // of the same module sort alphabetically by name.
        result.sort(
                Comparator.comparing(JobContent::getModule, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(JobContent::getName));

        return result;
    }

    @Override
    public JobContent contentForId(String jobName) {
        ManagedJob job = jobScheduler.getJob(jobName);
        if (job != null) {
            // The module is looked up from the wrapped job's runtime class rather than from the
            // ManagedJob wrapper.
            return new JobContent(jobName, job,
                    moduleInfoProvider.getModuleInfo(job.getJob().getClass()));
        } else {
            return null;
        }
    }
}
