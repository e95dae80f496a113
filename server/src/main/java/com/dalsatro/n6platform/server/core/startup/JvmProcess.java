/*
 * Launches a second JVM from a Config and blocks until it exits, raising StartupException on a
 * non-zero exit code. exec turns the Config into a java command line, starts it through the Exc
 * hook, and hands the child's output to ProcessOutput reader threads, which are stopped whatever
 * the outcome. The started Process is kept in a field so that stop, called from another thread,
 * can destroy a child that is still running.
 */
package com.dalsatro.n6platform.server.core.startup;

import com.dalsatro.n6platform.server.core.exceptions.StartupException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JvmProcess {
    public static final Logger LOG = LoggerFactory.getLogger(JvmProcess.class);

    private static final String PROFILING_AGENT = "PROFILING_AGENT";

    /**
     * Performs the actual start of the ProcessBuilder; the no-argument constructor uses
     * ProcessBuilder::start, and the other lets callers supply a different starter.
     */
    private final Exc exc;
    /**
     * Null until exec has built and started the command; stop checks for null, so it may be called
     * before any start.
     */
    private Process process;

    JvmProcess() {
        this(ProcessBuilder::start);
    }

    JvmProcess(Exc exc) {
        this.exc = exc;
    }

    static Config newConfig() {
        return new Config();
    }

    void exec(Config config) {
        // configClass must be non-null, because both name and the command line dereference it.
        String processName = name(config.configClass);
        process = executeCommand(config);

        ProcessOutput out = new ProcessOutput(process, processName, config.redirectOutToConsole);
        try {
            out.start();
            ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "Process started, refer to logs for details");
            // Blocks the calling thread until the child ends; the reader threads are already
            // draining its output, so the child is not held up writing to a full pipe.
            int exitValue = process.waitFor();
            if (exitValue != 0) {
                throw new StartupException(String.format("Process '%s' finished with non-zero exit value %d", processName, exitValue));
            }
        } catch (InterruptedException ignore) {
            process.destroy();
            Thread.currentThread().interrupt();
        } finally {
            // Runs on success, on failure and on interrupt, waiting for the readers and flushing
            // any buffered lines.
            out.stop();
        }
    }

    void stop() {
        if (process != null && process.isAlive()) {
            process.destroy();
        }
    }

    /**
     * Builds a short label for logs and reader thread names from the text between the last dot and
     * "Configuration"; e.g. "com.x.ServerConfiguration" gives "Server", while a name with no dot,
     * or one starting with "Configuration", gives "Process".
     */
    private String name(String configClass) {
        int lastDot = configClass.lastIndexOf('.');
        int configIndex = configClass.indexOf("Configuration");
        return lastDot > 0 && configIndex > 0 ?
                configClass.substring(lastDot + 1, configIndex) : "Process";
    }

    /**
     * Arguments go in a fixed order: java executable, optional profiling agent, -cp, -D
     * properties, JVM options, start-up class, config class; everything before the start-up class
     * is read by the JVM, and the config class reaches that class's main as its only argument.
     */
    private Process executeCommand(Config config) {
        List<String> commandLine = new ArrayList<>();

        final String javaExec;
        // java.home is the home of the JVM running this code, so the child normally runs on the
        // same Java installation.
        String javaHome = System.getProperty("java.home");

        String java = "java";
        if (javaHome == null) {
            ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.WARN, "JAVA_HOME not set will trying will default java in path");
            javaExec = java;
        } else {
            String javaExecDir = javaHome + File.separator + "bin";
            if (!new File(javaExecDir).exists()) {
                throw new StartupException("Failed to resolved java specified in JAVA_HOME [" + javaHome + "]");
            }
            javaExec = javaExecDir + File.separator + java;
        }

        commandLine.add(javaExec);

        // The variable's whole value is added as a single argument.
        if (System.getenv(PROFILING_AGENT) != null && !"".equals(System.getenv(PROFILING_AGENT))) {
            commandLine.add(System.getenv(PROFILING_AGENT));
        }

        commandLine.add("-cp");
        // Without a class path the child searches the working directory ".".
        commandLine.add(config.classPath == null ? "." : normalize(config.classPath));

        Properties sysprop = config.systemProperties;
        if (sysprop != null) {
            // Each entry becomes "-Dkey=value" in the Properties key order; these values are not
            // passed through normalize.
            sysprop.keySet()
                    .stream()
                    .map(key -> "-D" + key + "=" + sysprop.get(key))
                    .forEach(commandLine::add);
        }

        if (config.jvmOptions != null) {
            commandLine.addAll(config.jvmOptions.stream().map(this::normalize).collect(Collectors.toList()));
        }

        commandLine.add(normalize(config.startUpClass));
        commandLine.add(normalize(config.configClass));

        // Merging stderr into stdout means all of the child's output arrives on one stream and is
        // handled by the output reader.
        ProcessBuilder processBuilder = new ProcessBuilder()
                .command(commandLine)
                .redirectErrorStream(true);

        if (config.workingDir != null) {
            processBuilder.directory(new File(config.workingDir));
        }

        if (config.envMap != null) {
            // Entries are added on top of the environment inherited from this process, overriding
            // variables with the same name rather than replacing the whole environment.
            processBuilder.environment().putAll(config.envMap);
        }

        return invokeStart(commandLine, processBuilder);
    }

    /**
     * Removes carriage returns and line feeds, e.g. "Main\r\n" becomes "Main"; a null argument
     * throws NullPointerException.
     */
    private String normalize(String s) {
        return s.replaceAll("[\r\n]", "");
    }

    /**
     * Any failure from the starter, including unchecked errors, is logged with the command,
     * directory and full environment, then rethrown as StartupException with the cause attached.
     */
    private Process invokeStart(List<String> commandLine, ProcessBuilder processBuilder) {
        ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.INFO, "Starting process with working directory [{}] and command [{}].", processBuilder.directory(), String.join(" ", commandLine));

        try {
            return exc.exec(processBuilder);
        } catch (Throwable e) {
            String message = "Could not execute " + processBuilder.command()
                    + " in " + processBuilder.directory()
                    + " with env " + processBuilder.environment()
                    + " Error=" + e.getMessage();

            ProcessLogger.logToLevel(LOG, ProcessLogger.LoggingLevel.ERROR, message, e);
            throw new StartupException(message, e);
        }
    }

    /**
     * Builder for exec's inputs, obtained from newConfig; the setters store the given references
     * and return this for chaining, and executeCommand reads the fields directly. Null fields
     * other than startUpClass and configClass are skipped or given defaults.
     */
    static class Config {
        String startUpClass;
        String configClass;
        String classPath;
        Properties systemProperties;
        List<String> jvmOptions;
        Map<String, String> envMap;
        String workingDir;
        /**
         * Passed to ProcessOutput; when true, the child's lines go straight to System.out instead
         * of the logger.
         */
        boolean redirectOutToConsole;

        private Config() {
        }

        Config startUpClass(String startUpClass) {
            this.startUpClass = startUpClass;
            return this;
        }

        Config configClass(String configClass) {
            this.configClass = configClass;
            return this;
        }

        Config classPath(String classPath) {
            this.classPath = classPath;
            return this;
        }

        public Config env(Map<String, String> envMap) {
            this.envMap = envMap;
            return this;
        }

        Config jvmOptions(List<String> jvmOptions) {
            this.jvmOptions = jvmOptions;
            return this;
        }

        Config workingDir(String workingDir) {
            this.workingDir = workingDir;
            return this;
        }

        public Config systemProperties(Properties systemProperties) {
            this.systemProperties = systemProperties;
            return this;
        }

        Config redirectOutToConsole(boolean redirectOutToConsole) {
            this.redirectOutToConsole = redirectOutToConsole;
            return this;
        }
    }

    interface Exc {
        Process exec(ProcessBuilder processBuilder) throws IOException;
    }

    Exc getExc() {
        return exc;
    }
}
