/*
 * Holds the launcher's command-line options, which JCommander fills in
 * ApplicationLauncher.parseArgs.
 */
package com.dalsatro.n6platform.server.core.startup;

import com.beust.jcommander.Parameter;

public class AppLauncherOpts {

    /**
     * Empty means the configuration class name is taken from the first raw argument instead.
     */
    @Parameter(names = {"--configClass", "-c"}, description = "Application Configuration class")
    String configClass = "";

    @Parameter(names = {"--classPath", "-l"}, description = "classpath for Startup runner")
    String classPath = "libs/*";

    @Parameter(names = {"--preStartHook", "-p"}, description="Hook need to be execute before application start. It can be executable command or bash script" )
    String preStartHook = "";
}
