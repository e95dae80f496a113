/*
 * Builds one read-only record of process and server start-up facts: start time, uptime, OS user,
 * Java and OS details, directories, JVM arguments, class path, data center and a link to the cloud
 * configuration. Most getters compute their value on each call from system properties, the JVM
 * management beans or the injected providers, so upTime changes between calls on the same
 * instance. The RuntimeMXBean is fetched once in the constructor and feeds both started and
 * upTime. The names in the @Content members list match the getters, for example "upTime" for
 * getUpTime.
 */
package com.dalsatro.n6platform.server.core.config.internal.content;

import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.ServerConfiguration;
import com.dalsatro.n6platform.server.core.config.ServerInfoProvider;
import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.content.HyperLink;
import com.dalsatro.n6platform.server.core.lifecycle.internal.LifeCycleManagerImpl;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

@Content(contentType = "server.Startup", members = {"started", "startupTime", "upTime", "configuration", "configurationClass", "osUser", "configDirectory", "dataDirectory", "logsDirectory", "javaVersion", "defaultCharacterSet", "osVersion", "processors", "vmArguments", "classPath", "deploymentDatacenter"}, category = "configuration", singleResult = true)
public class StartupContent
{
    private final LifeCycleManagerImpl lifeCycleManager;
    private final ServerConfiguration serverConfiguration;
    private final ResourceProvider resourceProvider;
    // Base address for the configuration link, fixed when the instance is built.
    private final String cloudConfigBaseUrl;
    // Source of the JVM start time and input arguments; fetched once so every getter reads the
    // same bean.
    private final RuntimeMXBean runtimeMXBean;
    private final ServerInfoProvider serverInfoProvider;

    public StartupContent(LifeCycleManagerImpl lifeCycleManager, ServerConfiguration serverConfiguration,
                          ResourceProvider resourceProvider, ServerInfoProvider serverInfoProvider, String cloudConfigBaseUrl)
    {
        this.lifeCycleManager = lifeCycleManager;
        this.serverConfiguration = serverConfiguration;
        this.resourceProvider = resourceProvider;
        this.cloudConfigBaseUrl = cloudConfigBaseUrl;
        this.serverInfoProvider = serverInfoProvider;
        this.runtimeMXBean = ManagementFactory.getRuntimeMXBean();

    }

    public String getConfigurationClass()
    {
        return serverConfiguration.getClass().getName();
    }

    // Marked as the content id, so the record is keyed by the JVM's user.name property.
    @Field(contentId = true)
    public String getOsUser()
    {
        return System.getProperty("user.name");
    }

    public Date getStarted()
    {
        // The start time is in epoch milliseconds, which is what the Date constructor expects.
        return new Date(runtimeMXBean.getStartTime());
    }

    @Field(format = Format.DURATION)
    public Long getStartupTime()
    {
        return lifeCycleManager.getStartupTime();
    }

    @Field(format = Format.DURATION)
    public Long getUpTime()
    {
        // Milliseconds since JVM start, recomputed on every call; for example, a start at 1,000
        // and a current time of 61,000 give 60,000, which the DURATION format renders.
        return System.currentTimeMillis() - runtimeMXBean.getStartTime();
    }

    @Field(format = Format.STRUCTURED_INFO, collapse = true)
    public List<String> getClassPath()
    {
        String classPath = System.getProperty("java.class.path");
        // The class path is split on the platform separator, ':' on Unix and ';' on Windows, so
        // "a.jar:b.jar" becomes [a.jar, b.jar].
        return StringUtils.split(classPath, File.pathSeparatorChar);
    }

    public String getDeploymentDatacenter()
    {
        return serverInfoProvider.getDeploymentDatacenter();
    }

    public String getJavaVersion()
    {
        return System.getProperty("java.version");
    }

    @Field(format = Format.STRUCTURED_INFO, collapse = true)
    public List<String> getVmArguments()
    {
        // These are the arguments passed to the JVM itself; arguments to the main method are not
        // included.
        return runtimeMXBean.getInputArguments();
    }

    public String getDefaultCharacterSet()
    {
        return Charset.defaultCharset().displayName();
    }

    public String getLogsDirectory()
    {
        // A relative File is resolved against the working directory by getAbsolutePath.
        return resourceProvider.getLogFile().getAbsolutePath();
    }

    public String getDataDirectory()
    {
        return resourceProvider.getDataFile().getAbsolutePath();
    }

    public String getConfigDirectory()
    {
        return resourceProvider.getConfigFile().getAbsolutePath();
    }

    public String getOsVersion()
    {
        // The OS name and version are joined with one space.
        return ManagementFactory.getOperatingSystemMXBean().getName() + " " + ManagementFactory.getOperatingSystemMXBean().getVersion();
    }

    public String getProcessors()
    {
        return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors() + " ";
    }

    @Field
    public HyperLink getConfiguration()
    {
        // With no n6app.config.version property set, the record has no configuration link.
        String version = System.getProperty("n6app.config.version");
        if (version == null)
        {
            return null;
        }
        // Colons become path separators. For example, version "app:42" gives base +
        // "/app/42?format=html", and "app/42" is also the link text.
        String versionString = version.replace(":", "/");
        String url = cloudConfigBaseUrl + "/" + versionString + "?format=html";
        return new HyperLink(url, "/server/images/cloudconfig.png", versionString, null, null, false);
    }
}
