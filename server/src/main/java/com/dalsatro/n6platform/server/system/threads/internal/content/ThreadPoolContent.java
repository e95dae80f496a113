/*
 * Exposes one executor as a row of the "server.ThreadPools" content type. Most getters check the
 * executor's runtime type and fall back when it does not match. Name, module, code reference,
 * active count and task count need a NamedThreadPoolExecutor; the pool-size and keep-alive
 * settings and the rejection count need an N6ThreadPoolExecutor; pool size, largest pool size and
 * queue length need a ThreadPoolExecutor. Fallbacks are null for object values, -1 for active
 * count and both pool sizes, and 0 for task count and queue size.
 */
package com.dalsatro.n6platform.server.system.threads.internal.content;

import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.IntegerConfig;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.system.threads.internal.pool.N6ThreadPoolExecutor;
import com.dalsatro.n6platform.server.system.threads.internal.pool.NamedThreadPoolExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

@Content (contentType = "server.ThreadPools",
        members = {"module", "id", "name", "codeReference", "corePoolSize", "maximumPoolSize", "keepAliveTime", "activeCount", "poolSize", "largestPoolSize", "taskCount", "rejectedCount", "queueSize"},
        category = "system",
        menuText = "Thread Pools",
        supplementElements = "server.ThreadsChart"
)
public class ThreadPoolContent {

    private final ExecutorService executor;
    private final ModuleInfoProvider moduleInfoProvider;

    public ThreadPoolContent(ExecutorService executor, ModuleInfoProvider moduleInfoProvider) {
        this.executor = executor;
        this.moduleInfoProvider = moduleInfoProvider;
    }

    public String getName() {
        return executor instanceof NamedThreadPoolExecutor ?
                ((NamedThreadPoolExecutor) executor).getName() : null;
    }

    @Field(caption = " ")
    public ModuleInfo getModule() {
        return executor instanceof NamedThreadPoolExecutor ?
                moduleInfoProvider.getModuleInfo(((NamedThreadPoolExecutor) executor).getCodeReference()) : null;
    }

    @Field (hidden = true)
    public String getCodeReference() {
        return executor instanceof NamedThreadPoolExecutor ?
                ((NamedThreadPoolExecutor) executor).getCodeReference().getSimpleName() : null;
    }

    @Field (contentId = true, hidden = true)
    public int getId() {
        // The id is the identity hash code of the executor object, so the same executor keeps the
        // same id across snapshots without needing a name.
        return System.identityHashCode(executor);
    }

    @Field(caption = "corePoolSize", hidden = true)
    public IntegerConfig getCorePoolSize() {
        return executor instanceof N6ThreadPoolExecutor ?
                ((N6ThreadPoolExecutor) executor).getCorePoolSizeConfig() : null;
    }

    public IntegerConfig getMaximumPoolSize() {
        return executor instanceof N6ThreadPoolExecutor ?
                ((N6ThreadPoolExecutor) executor).getMaximumPoolSizeConfig() : null;
    }

    public DurationConfig getKeepAliveTime() {
        return executor instanceof N6ThreadPoolExecutor ?
                ((N6ThreadPoolExecutor) executor).getKeepAliveTimeConfig() : null;
    }

    public Long getRejectedCount() {
        // Boxed so that executors without a rejection counter can report null.
        return executor instanceof N6ThreadPoolExecutor ?
                Long.valueOf(((N6ThreadPoolExecutor) executor).getRejectedCount()) : null;
    }

    public long getActiveCount() {
        return executor instanceof NamedThreadPoolExecutor ?
                ((NamedThreadPoolExecutor) executor).getActiveCount() : -1L;
    }

    public long getTaskCount() {
        return executor instanceof NamedThreadPoolExecutor ?
                ((NamedThreadPoolExecutor) executor).getTaskCount() : 0L;
    }

    public long getPoolSize() {
        return executor instanceof ThreadPoolExecutor ?
                ((ThreadPoolExecutor) executor).getPoolSize() : -1L;
    }

    public long getLargestPoolSize() {
        return executor instanceof ThreadPoolExecutor ?
                ((ThreadPoolExecutor) executor).getLargestPoolSize() : -1L;
    }

    public long getQueueSize() {
        // Queue length is read at call time from the executor's work queue.
        return executor instanceof ThreadPoolExecutor ?
                ((ThreadPoolExecutor) executor).getQueue().size() : 0L;
    }
}
