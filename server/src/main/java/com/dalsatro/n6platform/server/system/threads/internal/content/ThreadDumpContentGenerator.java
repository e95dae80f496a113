/*
 * Keeps thread-dump HTML files in a "threadDumps" directory obtained from the ResourceProvider and
 * lists them as ThreadDumpContent snapshots. Construction creates the directory, deletes the
 * oldest .html files beyond the configured maximum, and registers a shutdown listener that writes
 * two dumps. dump renders the HTML through ThreadDumpGenerator and writes it under a name built
 * from a prefix, the returned timestamp and a postfix; manualDump calls it on demand. nextSnapshot
 * lists the directory again, newest first, on each call.
 */
package com.dalsatro.n6platform.server.system.threads.internal.content;

import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.content.SnapshotContentGenerator;
import com.dalsatro.n6platform.server.core.content.form.Form;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.function.CheckedRunnable;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

@Singleton
public class ThreadDumpContentGenerator implements SnapshotContentGenerator<ThreadDumpContent, String> {

    private static final String HTML = ".html";
    private final File threadDumpDir;
    private final ModuleInfoProvider moduleInfoProvider;
    private final ServerConfiguration serverConfiguration;

    @Inject
    public ThreadDumpContentGenerator(ContentRegistry contentRegistry,
                                      LifeCycleManager lifeCycleManager,
                                      ResourceProvider resourceProvider,
                                      ModuleInfoProvider moduleInfoProvider,
                                      ServerConfiguration serverConfiguration,
                                      @ModuleProperty("Server.system.threads.maxThreadDumps") int maxThreadDumps) {
        this.moduleInfoProvider = moduleInfoProvider;
        this.serverConfiguration = serverConfiguration;
        contentRegistry.register(this);
        this.threadDumpDir = resourceProvider.getLogFile("threadDumps");
        if (threadDumpDir != null) {
            threadDumpDir.mkdirs();
        }
        // Cleanup runs once at construction, so the limit applies to dumps left from earlier runs
        // before any new dump is written here.
        cleanup(maxThreadDumps);
        addShutdownListener(lifeCycleManager);
    }

    private void cleanup(long maxThreadDumps) {
        Guards.swallow(() -> {
            if (threadDumpDir.exists()) {
                File[] files = threadDumpDir.listFiles(pathname -> pathname.getName().endsWith(HTML));
                // With 12 dump files and a maximum of 10, the two least recently modified are
                // deleted; at or below the maximum nothing is touched.
                if (files != null && files.length > maxThreadDumps) {
                    // oldest first, so only the newest dumps are kept
                    Arrays.stream(files)
                            .sorted((o1, o2) -> Long.signum(o1.lastModified() - o2.lastModified()))
                            .limit(files.length - maxThreadDumps)
                            .forEach(File::delete);
                }
            }
        });
    }

    private void addShutdownListener(LifeCycleManager lifeCycleManager) {
        lifeCycleManager.addShutdownListener(() -> Guards.swallow(() -> {
            // The directory is created again before writing, in case it was removed since startup.
            threadDumpDir.mkdirs();
            // The "(1)" and "(2)" postfixes keep the two shutdown files apart even when both get
            // the same timestamp.
            dump("Shutdown", "(1)");
            dump("Shutdown", "(2)");
        }));
    }

    void dump(String prefix, String postfix) throws IOException {
        StringBuilder output = new StringBuilder();
        String timestamp = ThreadDumpGenerator.generateThreadDumpHtml(output, moduleInfoProvider.getPrimaryModule(), serverConfiguration);

        // Colons in the timestamp become dashes for the file name, e.g. a time part "10:15:30"
        // becomes "10-15-30"; an existing file with the same name is overwritten.
        String name = prefix + " " + timestamp.replace(":", "-") + postfix + HTML;
        File file = new File(threadDumpDir, name);
        // Written as UTF-8; try-with-resources closes the writer even if the write fails, and the
        // IOException reaches the caller.
        try (FileWriter fileWriter = new FileWriter(file, StandardCharsets.UTF_8)) {
            fileWriter.write(output.toString());
        }
    }

    @Override
    public Class<ThreadDumpContent> getContentClass() {
        return ThreadDumpContent.class;
    }

    @Override
    public Collection<ThreadDumpContent> nextSnapshot() {
        Collection<ThreadDumpContent> result = new ArrayList<>();
        if (threadDumpDir.exists()) {
            File[] files = threadDumpDir.listFiles(pathname -> pathname.getName().endsWith(HTML));
            if (files != null) {
                // Newest first by last-modified time; the file name serves both as the row id and
                // as the link name.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                for (File file : files) {
                    result.add(new ThreadDumpContent(file.getName(), new Date(file.lastModified()), file.getName()));
                }
            }
        }
        return result;
    }

    @Operation
    public void manualDump() {
       // Guards.unchecked runs the checked dump call, so this operation does not have to declare
       // IOException.
       Guards.unchecked((CheckedRunnable) () -> dump("Manual", ""));
    }

    public Form manualDumpForm() {
        // The manual dump takes no input, so its form has no fields.
        return new Form(Collections.emptyList(), 200, true);
    }

    public File getThreadDumpDir() {
        return threadDumpDir;
    }
}
