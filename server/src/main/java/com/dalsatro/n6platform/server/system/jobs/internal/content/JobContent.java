/*
 * Presents one managed job as a row of the server.Jobs content type, with each getter feeding a
 * member named in the annotation and two operations that pass straight through to the job. Most
 * values are read live from the managed job on every call, but the last result is captured once in
 * the constructor, so its success flag and its info always describe the same run. The icon name
 * returned by getState is also the value the operation hidden conditions compare against, so
 * renaming an icon changes which operation is offered.
 */
package com.dalsatro.n6platform.server.system.jobs.internal.content;

import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.CronScheduleConfig;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.exceptions.Icon;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.internal.CronJob;
import com.dalsatro.n6platform.server.system.jobs.internal.FixedRateJob;
import com.dalsatro.n6platform.server.system.jobs.internal.ManagedJob;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.util.Date;
import java.util.List;

@Content(contentType = "server.Jobs",
        category = "system",
        members = {
            "module",
            "name",
            "codeReference",
            "state",
            "functionalArea",
            "lastStart",
            "lastCompletion",
            "nextStart",
            "successCount",
            "errorCount",
            "timeoutCount",
            "lastResult",
            "lastResultInfo",
            "period",
            "cronSchedule",
            "enabled",
            "runNow",
            "cancel",
        })
public class JobContent {

    private final String name;
    private final ManagedJob managedJob;
    private final ModuleInfo moduleInfo;
    private final JobResult lastResult;

    public JobContent(String name, ManagedJob managedJob, ModuleInfo moduleInfo) {

        this.name = name;
        this.managedJob = managedJob;
        this.moduleInfo = moduleInfo;
        // Read only here, so a result recorded after construction is not seen by this instance; a
        // new JobContent is needed to show it.
        lastResult = managedJob.getLastResult();
    }

    @Field(caption = " ")
    public ModuleInfo getModule() {
        return moduleInfo;
    }

    @Field(contentId = true)
    public String getName() {
        return name;
    }

    @Field(hidden = true)
    public String getCodeReference() {
        // Keeps only the part after the last dot of the wrapped job's runtime class name, e.g.
        // a.b.MyJob gives MyJob.
        String fullName = managedJob.getJob().getClass().getName();
        List<String> split = StringUtils.split(fullName, '.');
        return split.get(split.size() - 1);
    }

    @Field(imagePath = "/server/images", width = 50)
    public String getState() {
        // Running is checked first, so a disabled job that is still mid-run shows runnable.png
        // rather than disabled.png.
        if (managedJob.isRunning()) {
            return "runnable.png";
        } else if (!managedJob.getEnabled().get()) {
            return "disabled.png";
        } else {
            return "waiting.png";
        }
    }

    @Field(width = 200)
    public Icon getFunctionalArea() {
        // The functional area is fetched twice, once for the null check and once to read its icon;
        // a job with no area yields null.
        return managedJob.getJob().getFunctionalArea() == null ?
                null : managedJob.getJob().getFunctionalArea().getIcon();
    }

    @Field(caption = "last start", hidden = true)
    public Date getLastStart() {
        return managedJob.getLastStart();
    }

    @Field(caption = "last completion", hidden = true)
    public Date getLastCompletion() {
        return managedJob.getLastCompletion();
    }

    @Field(caption = "next start")
    public Date getNextStart() {
        return managedJob.getNextStart();
    }

    @Field(hidden = true, caption = "errors")
    public long getErrorCount() {
        return managedJob.getErrorCount();
    }

    @Field(caption = "success")
    public long getSuccessCount() {
        return managedJob.getSuccessCount();
    }

    @Field(hidden = true, caption = "timeouts")
    public long getTimeoutCount() {
        return managedJob.getTimeoutCount();
    }

    @Field
    public Boolean getLastResult() {
        // Null when no result had been recorded at construction, which is distinct from false for
        // a recorded failure.
        return lastResult == null ? null : lastResult.getSuccess();
    }

    @Field(hidden = true)
    public StructuredInfo getLastResultInfo() {
        return lastResult == null ? null : lastResult.getInfo();
    }

    @Field
    public DurationConfig getPeriod() {
        // Only a FixedRateJob has a period, so every other job kind shows null here;
        // getCronSchedule below works the same way for CronJob.
        return managedJob instanceof FixedRateJob ? ((FixedRateJob) managedJob).getPeriod() : null;
    }

    @Field(caption = "cron")
    public CronScheduleConfig getCronSchedule() {
        return managedJob instanceof CronJob ? ((CronJob) managedJob).getCronScheduleConfig() : null;
    }

    @Field
    public BooleanConfig getEnabled() {
        return managedJob.getEnabled();
    }

    // Hidden while the state is runnable.png, the exact opposite of the cancel condition, so only
    // one of the two operations is offered at a time.
    @Operation(hiddenCondition = "state=='runnable.png'",
            caption = "run now")
    public void runNow() {
        managedJob.runNow();
    }

    @Operation(hiddenCondition = "state!='runnable.png'")
    public void cancel() {
        managedJob.cancel();
    }
}
