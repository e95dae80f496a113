/*
 * Creates, caches and schedules maintenance for content logs, each keyed by a validated content
 * name and backed by a file of that name under the log directory. Each name has a configuration of
 * four settings: max file size, max total size, enabled flag and exclude filter. These
 * configurations come from a JSON data file read through a single-item cache, new names get
 * defaults, and the whole map is written back whenever a setting changes, since the factory
 * listens to every setting it creates. The first log created for a name registers a content
 * generator and gets its metadata; after start, two jobs compress and retention-check every cached
 * log.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.config.ModuleProperty;
import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.config.types.BooleanConfig;
import com.dalsatro.n6platform.server.core.config.types.Config;
import com.dalsatro.n6platform.server.core.config.types.ConfigChangedListener;
import com.dalsatro.n6platform.server.core.config.types.ConfigState;
import com.dalsatro.n6platform.server.core.config.types.ConfigStateProvider;
import com.dalsatro.n6platform.server.core.config.types.DurationConfig;
import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;
import com.dalsatro.n6platform.server.core.content.log.ContentLog;
import com.dalsatro.n6platform.server.core.content.log.ContentLogFactory;
import com.dalsatro.n6platform.server.core.content.log.ContentLogSerDes;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import com.dalsatro.n6platform.server.core.incidents.internal.WebConsoleProvider;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleComponent;
import com.dalsatro.n6platform.server.core.lifecycle.LifeCycleManager;
import com.dalsatro.n6platform.server.core.lifecycle.ShutdownListener;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;
import com.dalsatro.n6platform.server.system.jobs.Job;
import com.dalsatro.n6platform.server.system.jobs.JobResult;
import com.dalsatro.n6platform.server.system.jobs.JobResults;
import com.dalsatro.n6platform.server.system.jobs.JobScheduler;
import com.dalsatro.n6platform.server.webconsole.elements.internal.DisplayType;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentMetaData;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentRequestHandler;
import com.dalsatro.n6platform.util.cache.SingleItemCache;
import com.dalsatro.n6platform.util.json.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

/**
 * One instance plays several roles: log creator, lookup source for generators, lifecycle
 * component, and both state provider and change listener for every per-log setting.
 */
@Singleton
public class ContentLogFactoryImpl implements ContentLogFactory, LifeCycleComponent, ContentLogProvider,
        ConfigChangedListener, ConfigStateProvider, ShutdownListener {

    /**
     * Parent directory only; each log's file is the content name resolved inside it.
     */
    private final File contentLogsDirectory;
    private final IncidentTracker incidentTracker;
    private final WebConsoleProvider webConsoleProvider;
    private final ContentRequestHandler contentRegistry;
    private final JobScheduler jobScheduler;
    /**
     * Defaults for new configurations; each new configuration gets its own SizeConfig built from
     * this value's string form rather than sharing this instance.
     */
    private final SizeConfig initialMaxFileSize;
    private final SizeConfig maxBytesToSendToBrowser;
    private final SizeConfig initialMaxTotalSize;
    /**
     * Unlike the per-name settings, this one instance is passed to every log.
     */
    private final BooleanConfig mergedLog;

    /**
     * Holds one log per content name; putIfAbsent in create makes the first stored log the one
     * every caller receives.
     */
    private final ConcurrentMap<String, ContentLogImpl<?>> contentLogMap = new ConcurrentHashMap<>();

    /**
     * Builds the name-to-configuration map from logConfig.json; getConfigConfiguration and
     * configChanged both read it through this cache.
     */
    private final SingleItemCache<ConcurrentMap<String, ContentLogConfiguration>> configMapMemoizer = new SingleItemCache<>(new Callable<ConcurrentMap<String, ContentLogConfiguration>>() {
        @Override
        public ConcurrentMap<String, ContentLogConfiguration> call() throws Exception {
            ConcurrentMap<String, ContentLogConfiguration> result = new ConcurrentHashMap<>();
            // A missing file gives an empty map, so every name starts from defaults.
            if (logConfigLocation.exists()) {
                byte[] bytes = Files.readAllBytes(logConfigLocation.toPath());
                String logConfigString = new String(bytes, StandardCharsets.UTF_8);
                // An empty file is skipped rather than parsed, again giving an empty map.
                if (logConfigString.length() > 0) {
                    // The top level maps each content name to an object holding that log's
                    // settings under the keys read below.
                    Map<String, Map<String, Object>> map = JSON.parseMap(logConfigString);
                    for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
                        String name = entry.getKey();
                        Map<String, Object> stringMap = entry.getValue();
                        // The casts require string sizes and filter and a boolean enabled flag; a
                        // missing or differently typed value throws and ends the load.
                        ContentLogConfiguration config
                                = new ContentLogConfiguration(new SizeConfig((String) stringMap.get("maxSize")),
                                new SizeConfig((String) stringMap.get("maxTotalSize")),
                                new BooleanConfig((boolean) stringMap.get("enabled")),
                                new StringConfig((String) stringMap.get("excludeFilterConfig")));
                        result.put(name, config);
                        // Listeners are attached to loaded settings too, so edits to them are
                        // written back to the file.
                        setupListeners(config);
                    }
                }
            }
            return result;
        }
    });
    private final File logConfigLocation;
    private final DurationConfig compressionJobPeriod;
    private final DurationConfig retentionJobPeriod;
    private final BooleanConfig useStdJsonLogging;

    /**
     * Registers itself with the lifecycle manager so start, aboutToShutDown and shutdown reach it;
     * the config file sits at server/logs/logConfig.json in the data area.
     */
    @Inject
    public ContentLogFactoryImpl(ResourceProvider resourceProvider, final IncidentTracker incidentTracker,
                                 final WebConsoleProvider webConsoleProvider,
                                 final ContentRequestHandler contentRegistry,
                                 LifeCycleManager lifeCycleManager, JobScheduler jobScheduler,
                                 @ModuleProperty("Server.webconsole.contentlog.initialMaxFileSize") SizeConfig initialMaxFileSize,
                                 @ModuleProperty("Server.webconsole.contentlog.initialMaxTotalSize") SizeConfig initialMaxTotalSize,
                                 @ModuleProperty("Server.webconsole.contentlog.mergedLog") BooleanConfig mergedLog,
                                 @ModuleProperty("Server.webconsole.contentlog.maxBytesToSendToBrowser") SizeConfig maxBytesToSendToBrowser,
                                 @ModuleProperty("Server.webconsole.contentlog.compressionJobPeriod") DurationConfig compressionJobPeriod,
                                 @ModuleProperty("Server.webconsole.contentlog.retentionJobPeriod") DurationConfig retentionJobPeriod,
                                 @ModuleProperty("Server.webconsole.contentlog.useStdJsonLogging")BooleanConfig useStdJsonLogging) {
        this.incidentTracker = incidentTracker;
        this.webConsoleProvider = webConsoleProvider;
        this.contentRegistry = contentRegistry;
        this.jobScheduler = jobScheduler;
        this.initialMaxFileSize = initialMaxFileSize;
        this.initialMaxTotalSize = initialMaxTotalSize;
        this.mergedLog = mergedLog;
        this.maxBytesToSendToBrowser = maxBytesToSendToBrowser;
        this.contentLogsDirectory = resourceProvider.getLogFile();
        this.logConfigLocation = resourceProvider.getDataFile("server", "logs", "logConfig.json");
        this.compressionJobPeriod = compressionJobPeriod;
        this.retentionJobPeriod = retentionJobPeriod;
        this.useStdJsonLogging = useStdJsonLogging;
        lifeCycleManager.register(this);
        lifeCycleManager.addShutdownListener(this);
    }

    /**
     * With no override, the content name comes from the content class alone.
     */
    @Override
    public <T> ContentLog<T> create(Class<T> contentClass, boolean persistent) {
        return create(contentClass, null, persistent);
    }


    @Override
    public <T> ContentLog<T> create(String name, Class<T> contentClass, boolean persistent) {
        // The override carries only a name, so the other metadata still comes from the class.
        return create(contentClass, new ContentMetaDataOverride(null, null, name, null), persistent);
    }

    @Override
    public <T> ContentLog<T> create(
            Class<T> contentClass, ContentMetaDataOverride contentMetaDataOverride, boolean persistent) {
        // Defaults to JSON serialization of log entries.
        return create(contentClass, contentMetaDataOverride, persistent, new ContentLogSerDes.JsonContentLogSerDes<>());

    }

    @Override
    public <T> ContentLog<T> create(
            Class<T> contentClass, ContentMetaDataOverride contentMetaDataOverride,
            boolean persistent, ContentLogSerDes<T> contentLogSerDes) {
        // The name is resolved and validated before any configuration or file is touched.
        String name = ContentMetaDataOverride.getContentType(contentClass, contentMetaDataOverride);
        ContentMetaData.checkValidContentName(name);

        // This runs even when a log for the name already exists, and it may create and persist a
        // default configuration.
        ContentLogConfiguration contentLogConfiguration = getConfigConfiguration(name, persistent);

        // A fresh log object is built on every call; when the name is already taken it is simply
        // discarded.
        ContentLogImpl<T> contentLog = new ContentLogImpl<>(
                name, contentClass, incidentTracker, webConsoleProvider,
                new File(contentLogsDirectory, name), contentLogConfiguration.getMaxSizeConfig(),
                contentLogConfiguration.getMaxTotalSizeConfig(), contentLogConfiguration.getEnabledConfig(),
                mergedLog, contentLogConfiguration.getExcludeFilterConfig(), contentLogSerDes,useStdJsonLogging);

        // Later callers get the stored instance whatever persistent flag or serializer they pass.
        ContentLog<T> oldContentLog = (ContentLog<T>) contentLogMap.putIfAbsent(name, contentLog);

        if (oldContentLog != null)
            return oldContentLog;
        else {
            // Registration and metadata wiring happen only for the instance that won the
            // putIfAbsent, so each name is registered once.
            registerContentType(contentClass, contentMetaDataOverride, contentLogSerDes);
            ContentMetaData<T, String> contentMetaData = contentRegistry.getContentMetaData(name);
            contentLog.setContentMetaData(contentMetaData);
            contentLogSerDes.setContentMetaData(contentMetaData);
        }
        return contentLog;
    }

    /**
     * Returns the saved configuration for a name, or a default whose enabled flag equals
     * persistent. Example: the first call for "audit" with persistent=false stores a disabled
     * config with the initial sizes and writes the file; a later call with persistent=true returns
     * that same disabled config.
     */
    private ContentLogConfiguration getConfigConfiguration(String name, boolean persistent) {
        ConcurrentMap<String, ContentLogConfiguration> configMap;
        try {
            // If loading fails, defaults go into this local map only, so they are not kept and
            // each call builds a new configuration.
            configMap = configMapMemoizer.get();
        } catch (Exception t) {
            // the existing config file could not be read; fall back to defaults
            configMap = new ConcurrentHashMap<>();
        }
        ContentLogConfiguration existing = configMap.get(name);
        if (existing != null)
            return existing;
        ContentLogConfiguration created = initContentLogConf(persistent);
        // Handles concurrent first use of a name: the loser returns the winner's configuration and
        // drops its own.
        existing = configMap.putIfAbsent(name, created);
        if (existing != null)
            return existing;
        // The file is rewritten only when a new entry was actually inserted.
        configChanged();
        return created;
    }

    /**
     * A new log is enabled only when persistent is true, with the initial sizes and a null exclude
     * filter.
     */
    private ContentLogConfiguration initContentLogConf(boolean persistent) {
        ContentLogConfiguration config
                = new ContentLogConfiguration(new SizeConfig(initialMaxFileSize.toString()),
                new SizeConfig(initialMaxTotalSize.toString()),
                new BooleanConfig(persistent),
                new StringConfig(null));
        setupListeners(config);
        return config;
    }

    /**
     * All four settings report to this factory, so a change to any of them triggers a full rewrite
     * of the file.
     */
    private void setupListeners(ContentLogConfiguration contentLogConfiguration) {
        setupConfig(contentLogConfiguration.getEnabledConfig());
        setupConfig(contentLogConfiguration.getMaxTotalSizeConfig());
        setupConfig(contentLogConfiguration.getMaxSizeConfig());
        setupConfig(contentLogConfiguration.getExcludeFilterConfig());
    }

    /**
     * The factory serves as the settings' state provider, reporting them as persisted to
     * logConfig.json.
     */
    private void setupConfig(Config config) {
        config.setConfigStateProvider(this);
        config.addListener(this);
    }


    /**
     * The generator reads logs back through this factory as ContentLogProvider, sending at most
     * maxBytesToSendToBrowser, and is registered for log display.
     */
    public <T> void registerContentType(Class<T> contentClass, ContentMetaDataOverride contentMetaDataOverride,
                                        ContentLogSerDes contentLogSerDes) {
        ContentLogContentGenerator<T> genericContentGenerator = new ContentLogContentGenerator<>(
                contentClass, this, maxBytesToSendToBrowser, contentLogSerDes);
        contentRegistry.register(genericContentGenerator, contentMetaDataOverride, DisplayType.Log);
    }

    /**
     * Both jobs start with zero delay, repeat at their configured periods and are enabled by a
     * constant true setting.
     */
    @Override
    public void start() {
        jobScheduler.scheduleAtFixedRate(new ContentLogJob(webConsoleProvider, contentLogMap, ContentLogImpl::compress,
                "compression"), 0L, compressionJobPeriod, null, new BooleanConfig(true));
        jobScheduler
                .scheduleAtFixedRate(new ContentLogJob(webConsoleProvider, contentLogMap,
                        ContentLogImpl::retentionCheck,
                        "retention"), 0L, retentionJobPeriod, null, new BooleanConfig(true));
    }

    /**
     * Closes every log cached at the moment of shutdown.
     */
    @Override
    public void shutdown() {
        contentLogMap.values().forEach(ContentLogImpl::close);
    }

    /**
     * Returns null when no log exists for the name; the cast is unchecked, so the caller's type
     * argument is not verified.
     */
    @Override
    public <T> ContentLogImpl<T> getContentLog(String name) {
        return (ContentLogImpl<T>) contentLogMap.get(name);
    }

    /**
     * A live view of the map values, so later additions show up in it.
     */
    public Collection<ContentLogImpl<?>> getContentLogs() {
        return contentLogMap.values();
    }


    /**
     * A scheduled job that applies one action, compression or retention check, to each cached log
     * on every run.
     */
    static class ContentLogJob implements Job {

        private final WebConsoleProvider webConsoleProvider;
        private final ConcurrentMap<String, ContentLogImpl<?>> contentLogMap;
        private final Consumer<ContentLogImpl<?>> consumer;
        private final String name;

        ContentLogJob(WebConsoleProvider webConsoleProvider,
                      ConcurrentMap<String, ContentLogImpl<?>> contentLogMap,
                      Consumer<ContentLogImpl<?>> consumer, String name) {
            this.webConsoleProvider = webConsoleProvider;
            this.contentLogMap = contentLogMap;
            this.consumer = consumer;
            this.name = name;
        }

        @Override
        public String getName() {
            return "Content log " + name;
        }

        @Override
        public JobResult run() {
            // Iterates the shared live map, so logs created after start are included in later
            // runs; the result is always success.
            contentLogMap.values().forEach(consumer);
            return JobResults.success();
        }

        @Override
        public FunctionalArea getFunctionalArea() {
            return webConsoleProvider.getWebconsole();
        }
    }

    /**
     * Serializes the whole cached map, creating parent directories first; failures are reported as
     * incidents rather than thrown.
     */
    @Override
    public void configChanged() {
        try {
            logConfigLocation.getParentFile().mkdirs();
            Files.write(logConfigLocation.toPath(), JSON.serializeObject(configMapMemoizer.get()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception t) {
            incidentTracker.track(ContentLogFactoryImpl.class, "Failed to update log configuration", null,
                    webConsoleProvider.getWebconsole(), t);
        }
    }

    /**
     * Every setting this factory provides state for is reported as persisted.
     */
    @Override
    public ConfigState getConfigState() {
        return ConfigState.PERSISTED;
    }

    @Override
    public String getStorage() {
        // Names the same location the constructor resolves for logConfig.json, as a data-relative
        // path.
        return "data/server/logs/logConfig.json";
    }

    /**
     * Gives each log its pre-shutdown notice; closing happens separately in shutdown.
     */
    @Override
    public void aboutToShutDown() {
        contentLogMap.values().forEach(ContentLogImpl::aboutToShutDown);
    }

    /**
     * Groups the four settings for one log name; the private constructor leaves creation to the
     * factory.
     */
    public static class ContentLogConfiguration implements StructuredInfo {

        private final SizeConfig maxSizeConfig;
        private final SizeConfig maxTotalSizeConfig;
        private final BooleanConfig enabledConfig;
        private final StringConfig excludeFilterConfig;

        private ContentLogConfiguration(SizeConfig maxSizeConfig, SizeConfig maxTotalSizeConfig,
                                        BooleanConfig enabledConfig, StringConfig excludeFilterConfig) {
            this.maxSizeConfig = maxSizeConfig;
            this.maxTotalSizeConfig = maxTotalSizeConfig;
            this.enabledConfig = enabledConfig;
            this.excludeFilterConfig = excludeFilterConfig;
        }

        public SizeConfig getMaxSizeConfig() {
            return maxSizeConfig;
        }

        public SizeConfig getMaxTotalSizeConfig() {
            return maxTotalSizeConfig;
        }

        public BooleanConfig getEnabledConfig() {
            return enabledConfig;
        }

        public StringConfig getExcludeFilterConfig() {
            return excludeFilterConfig;
        }

        /**
         * The enabled flag is written as a boolean and the other three as strings, matching the
         * casts the loader applies when reading them back.
         */
        @Override
        public Map<String, Object> jsonObjectAsMap() {
            Map<String, Object> map = new HashMap<>();
            // The keys "enabled", "maxSize", "maxTotalSize" and "excludeFilterConfig" must match
            // those the loader reads.
            map.put("enabled", enabledConfig.get());
            map.put("maxSize", maxSizeConfig.toString());
            map.put("maxTotalSize", maxTotalSizeConfig.toString());
            map.put("excludeFilterConfig", excludeFilterConfig.toString());
            return map;
        }

    }
}
