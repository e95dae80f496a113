/*
 * Exposes one live thread as a row of the "server.Threads" content type, reading most values from
 * a ThreadInfo snapshot taken by the caller and the rest from the live Thread object. The
 * constructor checks once whether the thread is an N6Thread or a PoolThread and keeps typed
 * references, so the module, code reference, pool and task-time getters return null for a plain
 * thread. CPU time is passed in by the caller as a separate nanosecond figure. The static
 * stack-trace formatter is shared with the HTML thread-dump writer.
 */
package com.dalsatro.n6platform.server.system.threads.internal.content;

import com.dalsatro.n6platform.server.core.config.ClassInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.incidents.Responsible;
import com.dalsatro.n6platform.server.system.threads.internal.pool.PoolThread;
import com.dalsatro.n6platform.server.system.threads.internal.thread.N6Thread;

import java.lang.management.ThreadInfo;

@Content(contentType = "server.Threads",
         members = {"id", "module", "state", "lockOwner", "name", "threadPool", "codeReference", "responsible", "taskTime",
                 "totalCpuTime", "blockedTime", "blockedCount", "waitedTime", "inNative", "suspended", "lockName", "lockOwnerName", "stackTrace", "interrupt"
         },
         category = "system"
)
public class ThreadContent {
    private final ThreadInfo threadInfo;
    private final Thread thread;
    private final long cpuTime;
    private final ModuleInfoProvider moduleInfoProvider;

    private final N6Thread n6Thread;
    private final PoolThread poolThread;

    public ThreadContent(ThreadInfo threadInfo, Thread thread, long cpuTime, ModuleInfoProvider moduleInfoProvider) {
        this.threadInfo = threadInfo;
        this.thread = thread;
        this.cpuTime = cpuTime;
        this.moduleInfoProvider = moduleInfoProvider;

        // Each typed reference is null unless the thread has that type; a thread that is both
        // keeps both references.
        this.n6Thread = thread instanceof N6Thread ? (N6Thread) thread : null;
        this.poolThread = thread instanceof PoolThread ? (PoolThread) thread : null;
    }

    @Field(caption = " ")
    public ModuleInfo getModule() {
        return n6Thread == null ? null :
                moduleInfoProvider.getModuleInfo(n6Thread.getCodeReference());
    }

    @Field(contentId = true)
    public Long getId() {
        return threadInfo.getThreadId();
    }

    @Field(width = 150)
    public String getThreadPool() {
        return poolThread == null ? null : poolThread.getPoolName();
    }

    public String getName() {
        return threadInfo.getThreadName();
    }

    @Field(format = Format.DURATION, width = 100)
    public Long getTaskTime() {
        // A non-pool thread or a start time of 0 or less yields null; otherwise the result is the
        // elapsed milliseconds, e.g. a task started 1500 ms ago gives 1500.
        long startTime = poolThread == null ? 0 : poolThread.getStartTime();
        return startTime > 0 ? System.currentTimeMillis() - startTime : null;
    }

    @Field(width = 200)
    public ClassInfo getResponsible() {
        return moduleInfoProvider.getClassInfo(Responsible.peekLast(thread));
    }

    @Field(width = 200, hidden = true)
    public ClassInfo getCodeReference() {
        return n6Thread == null ? null :
                moduleInfoProvider.getClassInfo(n6Thread.getCodeReference());
    }

    @Field(imagePath = "/server/images", width = 50)
    public String getState() {
        // The enum name is lower-cased into an icon file name under the field's imagePath, e.g.
        // BLOCKED becomes "blocked.png".
        return  threadInfo.getThreadState().toString().toLowerCase() + ".png";
    }

    @Field(format = Format.DURATION, hidden = true)
    public Long getTotalCpuTime() {
        // Integer division of the CPU time in nanoseconds by 1_000_000, e.g. 2_500_000 becomes 2.
        // The MXBean's -1 for a dead or unsupported thread becomes 0.
        return cpuTime / 1_000_000;
    }

    @Field(hidden = true, format = Format.DURATION)
    public Long getBlockedTime() {
        return getIfPositive(threadInfo.getBlockedTime());
    }

    @Field(hidden = true)
    public Long getBlockedCount() {
        return getIfPositive(threadInfo.getBlockedCount());
    }

    @Field(hidden = true, format = Format.DURATION)
    public Long getWaitedTime() {
        return getIfPositive(threadInfo.getWaitedTime());
    }

    @Field(hidden = true)
    public Boolean getInNative() {
        return threadInfo.isInNative();
    }

    @Field(hidden = true)
    public Boolean getSuspended() {
        return threadInfo.isSuspended();
    }

    @Field(hidden = true, width = 300)
    public String getLockName() {
        // A missing lock name is shown as a single space rather than null.
        return threadInfo.getLockName() == null ? " " : threadInfo.getLockName();
    }

    @Field
    public Long getLockOwner() {
        // The MXBean reports -1 when no other thread owns the lock this thread waits on; any id
        // not above 0 is shown as null.
        return threadInfo.getLockOwnerId() > 0 ? threadInfo.getLockOwnerId() : null;
    }

    @Field(hidden = true)
    public String getLockOwnerName() {
        return threadInfo.getLockOwnerName();
    }

    @Field(width = 750, hidden = true, format = Format.STACK_TRACE)
    public String getStackTrace() {
        // Frames are read from the live thread at call time, not from the ThreadInfo, so they show
        // where the thread is now rather than where it was when the row was built.
        return getStackTraceString(thread.getStackTrace());
    }

    @Operation
    public void interrupt() {
        thread.interrupt();
    }

    // Only the MXBean's -1 marker becomes null; 0 and every other value pass through unchanged.
    private Long getIfPositive(long value) {
        return value == -1L ? null : value;
    }

    // Formats frames like a Java exception trace: the first frame stands alone, each later frame
    // is prefixed with a tab and "at ", and every frame ends with a newline, e.g. frames A and B
    // give "A\n\tat B\n" and an empty array gives "".
    public static String getStackTraceString(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (StackTraceElement trace : stackTrace) {
            if (first) {
                first = false;
            } else {
                sb.append("\tat ");
            }
            sb.append(trace.toString())
                    .append("\n");
        }
        return sb.toString();
    }
}
