/*
 * Pumps a started process's stdout and stderr on two daemon LogReader threads, each feeding its
 * own ProcessLogger. start must be called before waiting on the process, and stop afterwards waits
 * for each reader and flushes what it buffered.
 */
package com.dalsatro.n6platform.server.core.startup;

import com.dalsatro.n6platform.util.basic.Guards;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProcessOutput {

    private static final Logger LOG = LoggerFactory.getLogger("Process");

    private final LogReader out;
    private final LogReader err;

    ProcessOutput(Process process, String name, boolean redirectOutToConsole) {
        // Stdout goes to the console when asked, or when WARN is off for the "Process" logger;
        // otherwise its lines are logged, starting at INFO.
        out = new LogReader(name + " output", process.getInputStream(), LOG, ProcessLogger.LoggingLevel.INFO, redirectOutToConsole || !LOG.isWarnEnabled());
        // Stderr lines always go to the console; when the caller has merged stderr into stdout,
        // this stream is empty.
        err = new LogReader(name + " error", process.getErrorStream(), LOG, ProcessLogger.LoggingLevel.ERROR, true);
    }

    void start() {
        out.start();
        err.start();
    }

    void stop() {
        stopOut(out);
        stopOut(err);
    }

    private void stopOut(LogReader out) {
        Guards.swallow(() -> {
            // Waits at most 30 seconds for the thread, which ends once the stream reaches its end,
            // then flushes and closes the reader.
            out.join(30000);
            out.stopThread();
        });
    }

    static class LogReader extends Thread {

        private final BufferedReader reader;
        private final Logger log;
        final ProcessLogger processLogger;

        LogReader(String name, InputStream stream, Logger log, ProcessLogger.LoggingLevel loggingLevel, boolean redirectOutToConsole) {
            this.reader = new BufferedReader(new InputStreamReader(stream));
            this.log = log;
            this.processLogger = new ProcessLogger(log, redirectOutToConsole, loggingLevel);
            setName(name);
            // Daemon, so a reader still blocked on its stream does not keep the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    processLogger.log(line);
                }
            } catch (IOException e) {
                ProcessLogger.logToLevel(log, ProcessLogger.LoggingLevel.ERROR,"Error reading " + Thread.currentThread(), e);
            }
        }

        void stopThread() throws IOException {
            processLogger.flush();
            reader.close();
        }
    }
}
