/*
 * Feeds the "server.Threads" content type from the JVM's live thread set, pairing each Thread with
 * a ThreadInfo and a CPU time from the platform ThreadMXBean to build ThreadContent rows. On each
 * timer-driven update it reads the max, threadPool and name parameters, filters and sorts the
 * rows, and hands the stream to ContentUtils.limitToMax. Single rows are found by thread id
 * through contentForId, and getForm builds the parameter form whose field names are the same keys
 * that update reads. The generator registers itself with the ContentRegistry during construction.
 */
package com.dalsatro.n6platform.server.system.threads.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.content.ContentForIdProvider;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.ContentUtils;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.TimerBasedContentGenerator;
import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.content.form.FormField;
import com.dalsatro.n6platform.server.core.content.form.FormFieldOptions;
import com.dalsatro.n6platform.server.core.content.form.FormProvider;
import com.dalsatro.n6platform.server.core.content.form.SelectFormFieldOptions;
import com.dalsatro.n6platform.server.system.threads.ExecutorServiceProvider;
import com.dalsatro.n6platform.server.system.threads.internal.pool.ExecutorServiceProviderImpl;
import com.dalsatro.n6platform.server.system.threads.internal.pool.NamedThreadPoolExecutor;
import com.dalsatro.n6platform.util.basic.UnboxUtils;

import jakarta.inject.Inject;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Singleton
public class ThreadContentGenerator implements TimerBasedContentGenerator<ThreadContent, Long>, ContentForIdProvider<ThreadContent, Long>, FormProvider<ThreadContent, Long> {
    private final ThreadMXBean threadMXBean;

    private final ModuleInfoProvider moduleInfoProvider;
    private final ExecutorServiceProviderImpl executorServiceProvider;

    /**
     * Public parameter keys shared by the form fields and update; THREAD_POOL is the third key and
     * stays private.
     */
    public static final String MAX = "max";
    public static final String NAME = "name";
    private static final String THREAD_POOL = "threadPool";

    @Inject
    public ThreadContentGenerator(ContentRegistry contentRegistry,
                                  ModuleInfoProvider moduleInfoProvider,
                                  ExecutorServiceProvider executorServiceProvider
    ) {
        this.moduleInfoProvider = moduleInfoProvider;
        // The cast requires the injected provider to be ExecutorServiceProviderImpl, which
        // supplies getExecutors for the form; any other implementation makes construction fail
        // with a ClassCastException.
        this.executorServiceProvider = (ExecutorServiceProviderImpl) executorServiceProvider;
        contentRegistry.register(this);
        threadMXBean = ManagementFactory.getThreadMXBean();
    }

    @Override
    public Class<ThreadContent> getContentClass() {
        return ThreadContent.class;
    }

    @Override
    public void update(SubscriptionContext<ThreadContent, Long> subscriptionContext) {
        // Without a max parameter the fallback Integer.MAX_VALUE leaves the row count effectively
        // unbounded.
        int max = UnboxUtils.unbox(subscriptionContext.getParameter(MAX, Integer.class), Integer.MAX_VALUE);
        String threadPool = subscriptionContext.getParameter(THREAD_POOL, String.class);
        String name = subscriptionContext.getParameter(NAME, String.class);

        // Rows whose ThreadInfo could not be read arrive as null and are dropped here. The pool
        // filter needs an exact name match, while the name filter is a case-sensitive substring
        // test, so "worker" matches "pool-worker-3". Rows are ordered by module with module-less
        // threads last, then by name.
        Stream<ThreadContent> sortedContent = Thread.getAllStackTraces().keySet().stream()
                .map(this::getThreadContent)
                .filter(threadContent -> threadContent != null &&
                        (threadPool == null || threadPool.equals(threadContent.getThreadPool())) &&
                        (name == null || threadContent.getName().contains(name)))
                .sorted(Comparator.comparing(ThreadContent::getModule, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(ThreadContent::getName, Comparator.nullsLast(Comparator.naturalOrder())));

        ContentUtils.limitToMax(subscriptionContext, max, sortedContent);
    }

    @Override
    public ThreadContent contentForId(Long threadId) {
        // Linear scan over a fresh snapshot of live threads; the Long id is unboxed for the
        // comparison, and null is returned when no live thread has that id.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        for (Thread thread : threads) {
            if (thread.getId() == threadId) {
                return getThreadContent(thread);
            }
        }
        return null;
    }

    private ThreadContent getThreadContent(Thread thread) {
        // The single-argument getThreadInfo returns info without stack frames, and null when the
        // thread is no longer alive, which then yields a null row. getThreadCpuTime gives
        // nanoseconds, or -1 when the measurement is unavailable.
        ThreadInfo info = threadMXBean.getThreadInfo(thread.getId());
        return info != null ? new ThreadContent(info, thread, threadMXBean.getThreadCpuTime(thread.getId()), moduleInfoProvider) : null;
    }

    @Override
    public Form getForm(SubscriptionContext<ThreadContent, Long> subscriptionContext) {
        // Only NamedThreadPoolExecutor instances contribute pool names; other executors are left
        // out of the list.
        Iterable<ExecutorService> executors = executorServiceProvider.getExecutors();
        List<String> threadPools = new ArrayList<>();
        for (ExecutorService executor : executors) {
            if (executor instanceof NamedThreadPoolExecutor) {
                threadPools.add(((NamedThreadPoolExecutor) executor).getName());
            }
        }

        // Current thread names in natural String order are offered as choices; duplicate names are
        // kept.
        List<String> threads = Thread.getAllStackTraces().keySet().stream()
                .map(Thread::getName)
                .sorted().collect(Collectors.toList());

        // The form's max field defaults to 50, while update falls back to no limit when the
        // parameter is absent.
        return new Form(Arrays.asList(new FormField[]{
                new SelectFormFieldOptions.Builder()
                        .name(THREAD_POOL)
                        .caption(THREAD_POOL)
                        .list()
                        .items(threadPools)
                        .placeHolder("All thread pools")
                        .formField(),

                new SelectFormFieldOptions.Builder()
                        .name(NAME)
                        .caption(NAME)
                        .combo()
                        .items(threads)
                        .formField(),

                new FormFieldOptions.Builder<>()
                        .name(MAX)
                        .caption("Max results")
                        .number()
                        .defaultValue(50)
                        .formField()
        }), 0, false);
    }
}
