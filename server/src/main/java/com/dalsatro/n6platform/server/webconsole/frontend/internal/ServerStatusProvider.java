/*
 * Publishes server status to the web console as categorized snapshots. The constructor registers
 * seven StatusProvider instances (instance, ports, version, reference, os, java, monitoring) with
 * the shared StatusAggregatorImpl, and also registers this object with the ContentRegistry under
 * WebPageProvider.WEB_CONSOLE. Host, port, OS and JVM facts are read once during construction and
 * captured by the anonymous providers. Version and reference rebuild their maps on each call from
 * the primary module, and monitoring queries the check registry on each call. The
 * getStatusSnapshot operation then asks the aggregator for the combined snapshot, passing an
 * includeConstants flag derived from a caller-supplied start time.
 */
package com.dalsatro.n6platform.server.webconsole.frontend.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleInfo;
import com.dalsatro.n6platform.server.core.config.ModuleInfoProvider;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.Operation;
import com.dalsatro.n6platform.server.core.status.StatusProvider;
import com.dalsatro.n6platform.server.core.status.internal.StatusAggregatorImpl;
import com.dalsatro.n6platform.server.webconsole.checks.CheckStatus;
import com.dalsatro.n6platform.server.webconsole.checks.internal.MonitorCheckRegistryImpl;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class ServerStatusProvider {

    /**
     * Kept so the status operation can request the aggregated snapshot after construction; every
     * provider below is registered into this same instance.
     */
    private final StatusAggregatorImpl statusAggregator;

    @Inject
    public ServerStatusProvider(StatusAggregatorImpl statusAggregator, ServerInfoProvider serverInfoProvider,
                                ModuleInfoProvider moduleInfoProvider, MonitorCheckRegistryImpl monitorCheckRegistry, ContentRegistry contentRegistry) {
        this.statusAggregator = statusAggregator;
        // Registers this instance as an operation container under WebPageProvider.WEB_CONSOLE, the
        // same name WebPageProvider registers itself with.
        contentRegistry.registerOperationContainer(this, WebPageProvider.WEB_CONSOLE);
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        // Read once here; the version and reference providers hold on to this module and query it
        // on every snapshot.
        final ModuleInfo primaryModule = moduleInfoProvider.getPrimaryModule();
        {

            // Built once and returned as the same map object on every call, so these values are
            // the server info as it was at construction time.
            Map<String, Object> instance = new HashMap<>();
            instance.put("environment", serverInfoProvider.getEnvironment());
            instance.put("logicalName", serverInfoProvider.getLogicalName());
            instance.put("host", serverInfoProvider.getHost());
            // Every provider in this constructor passes true here except the monitoring one, which
            // passes false and queries the check registry on each snapshot.
            statusAggregator.register(new StatusProvider() {

                @Override
                public Map<String, Object> getStatusSnapshot() {
                    return instance;
                }

                @Override
                public String getCategory() {
                    return "instance";
                }
            }, true);
        }
        {

            Map<String, Object> ports = new HashMap<>();
            // Only the web console port is reported, under the key systemPort.
            ports.put("systemPort", serverInfoProvider.getWebConsolePort());
            statusAggregator.register(new StatusProvider() {

                @Override
                public Map<String, Object> getStatusSnapshot() {
                    return ports;
                }

                @Override
                public String getCategory() {
                    return "ports";
                }
            }, true);
        }
        {

            statusAggregator.register(new StatusProvider() {

                @Override
                public Map<String, Object> getStatusSnapshot() {
                    // A fresh map per call; started.time holds the JVM start as a Date built from
                    // the epoch-millisecond value of RuntimeMXBean.getStartTime().
                    Map<String, Object> version = new HashMap<>();
                    version.put("projectBuild", primaryModule.getBuildNumber());
                    version.put("moduleVersion", primaryModule.getVersion());
                    version.put("projectIcon", primaryModule.getImage());
                    Map<String, Object> startedInfo = new HashMap<>();
                    startedInfo.put("time", new Date(runtimeMXBean.getStartTime()));
                    version.put("started", startedInfo);
                    return version;
                }

                @Override
                public String getCategory() {
                    return "version";
                }
            }, true);
        }
        {

            statusAggregator.register(new StatusProvider() {

                @Override
                public Map<String, Object> getStatusSnapshot() {
                    Map<String, Object> reference = new HashMap<>();
                    // The teamcity entry is always present; when the module has no project name it
                    // is an empty map rather than missing.
                    Map<String, String> teamCityInfo = new HashMap<>();
                    if (primaryModule.getProjectName() != null)
                        teamCityInfo.put("tcProjectName", primaryModule.getProjectName());
                    reference.put("teamcity", teamCityInfo);
                    return reference;
                }

                @Override
                public String getCategory() {
                    return "reference";
                }
            }, true);
        }
        {

            Map<String, Object> os = new HashMap<>();
            os.put("processors", operatingSystemMXBean.getAvailableProcessors());
            os.put("operatingSystem", operatingSystemMXBean.getName());
            os.put("operatingSystemVersion", operatingSystemMXBean.getVersion());
            // getTotalPhysicalMemorySize exists only on the com.sun.management extension of the
            // bean, so on other JVM implementations physicalMemory is simply absent.
            if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
                long physicalMemory = ((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getTotalPhysicalMemorySize();
                // Long division truncates, so the value is whole SizeConfig.MB units rounded down.
                os.put("physicalMemory", physicalMemory / SizeConfig.MB);
            }
            statusAggregator.register(new StatusProvider() {

                @Override
                public Map<String, Object> getStatusSnapshot() {
                    return os;
                }

                @Override
                public String getCategory() {
                    return "os";
                }
            }, true);
        }
        {

            Map<String, Object> javaInfo = new HashMap<>();
            javaInfo.put("javaVersion", runtimeMXBean.getVmVersion());
            // Captured as the list returned at construction; startup arguments do not change while
            // the JVM runs.
            List<String> inputArguments = runtimeMXBean.getInputArguments();
            javaInfo.put("jvmArgs", inputArguments);
            // MemoryUsage.getMax returns -1 when no maximum is defined, and that -1 is reported as
            // is.
            javaInfo.put("heapMax", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
            javaInfo.put("nonHeapMax", ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage().getMax());
            statusAggregator.register(new StatusProvider() {

                @Override
                public Map<String, Object> getStatusSnapshot() {
                    return javaInfo;
                }

                @Override
                public String getCategory() {
                    return "java";
                }
            }, true);
        }
        {

            statusAggregator.register(new StatusProvider() {

                @Override
                public Map<String, Object> getStatusSnapshot() {
                    Map<String, Object> monitorMap = new HashMap<>();
                    // Read on every snapshot; when the registry returns null the status key is
                    // left out and an empty map is reported.
                    CheckStatus overallStatus = monitorCheckRegistry.getOverallStatus();
                    if (overallStatus != null)
                        monitorMap.put("status", overallStatus.toString());
                    return monitorMap;
                }

                @Override
                public String getCategory() {
                    return "monitoring";
                }
            }, false);
        }
    }

    /**
     * Callable without a password; the annotation names its single parameter startTime.
     */
    @Operation(parameters = "startTime", requiresPassword = false)
    public Map<String, Map<String, Object>> getStatusSnapshot(Long startupTime) {
        // includeConstants is false only when the caller sends exactly the current JVM start time;
        // null, or the start time of an earlier process run seen before a restart, gives true. The
        // Long is unboxed for the comparison.
        boolean includeConstants = startupTime == null || startupTime != ManagementFactory.getRuntimeMXBean().getStartTime();
        return statusAggregator.getAggregatedStatusSnapshot(includeConstants);
    }

}
