/*
 * Runs a pre-start-up command under the fixed name "PreStartUpHook" and blocks until it exits,
 * with the same start, output pumping and exit-code handling as JvmProcess. A non-zero exit raises
 * StartupException, and an interrupt destroys the process and restores the interrupt flag. The Exc
 * hook lets callers replace how the builder is started.
 */
package com.dalsatro.n6platform.server.core.startup;

import com.dalsatro.n6platform.server.core.exceptions.StartupException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScriptProcess {
    public static final Logger LOG = LoggerFactory.getLogger(ScriptProcess.class);

    private final Exc exc;

    ScriptProcess() {
        this(ProcessBuilder::start);
    }

    ScriptProcess(Exc exc) {
        this.exc = exc;
    }

    void execCmd(String script, File workingDir, boolean redirectOutToConsole) {
        String processName = "PreStartUpHook";

        Process process = createProcess(script, workingDir, processName);
        ProcessOutput out = new ProcessOutput(process, processName, redirectOutToConsole);

        try {
            out.start();
            ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "Process started, refer to logs for details");
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                throw new StartupException(String.format("Process '%s' finished with non-zero exit value %d", processName, exitValue));
            }
        } catch (InterruptedException ignore) {
            process.destroy();
            Thread.currentThread().interrupt();
        } finally {
            // Always waits for and flushes the output readers, whatever the outcome above.
            out.stop();
        }

    }

    private Process createProcess(String script, File workingDir, String processName) {
        // Splits on single spaces with no quoting, so an argument cannot contain a space and each
        // extra space yields an empty argument; e.g. "sh run.sh a" gives ["sh", "run.sh", "a"].
        String[] commands = script.split(" ");
        // A null workingDir makes the process run in this JVM's current directory; stderr is
        // merged into stdout.
        ProcessBuilder processBuilder = new ProcessBuilder().command(commands).redirectErrorStream(true).directory(workingDir);
        ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "Starting {} with working directory [{}] and command [{}].", processName, processBuilder.directory(), String.join(" ", commands));

        try {
            return exc.execCmd(processBuilder);
        } catch (Throwable e) {
            String message = "Could not execute " + processBuilder.command()
                        + " in " + processBuilder.directory()
                        + " with env " + processBuilder.environment()
                        + " Error=" + e.getMessage();

            ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.ERROR, message, e);
            throw new StartupException(message, e);
        }

    }

    interface Exc {
        Process execCmd(ProcessBuilder processBuilder) throws IOException;
    }

}
