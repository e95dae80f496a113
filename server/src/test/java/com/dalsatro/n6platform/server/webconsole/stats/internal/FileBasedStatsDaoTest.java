package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.config.ResourceProvider;
import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.LongColumn;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsType;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FileBasedStatsDaoTest {

    @Test
    void unreadableColumnIdFileIsReportedAndKept(@TempDir Path dir) throws Exception {
        Path file = Files.createDirectories(dir.resolve("test")).resolve("columnId.json");
        Files.writeString(file, "{\"requests\":3,");
        StatisticsProvider provider = new StatisticsProvider() {
            public String getName() { return "test"; }
            public List<Chart> getCharts() { return List.of(); }
            public List<Column<?>> getColumns() { return List.of(LongColumn.of("requests", StatisticsType.SUM, false)); }
            public void prepareSample() { }
        };
        ResourceProvider resources = (ResourceProvider) Proxy.newProxyInstance(ResourceProvider.class.getClassLoader(),
                new Class<?>[]{ResourceProvider.class}, (proxy, method, args) -> dir.resolve("test").toFile());
        List<Object> incidents = new ArrayList<>();
        IncidentTracker tracker = (IncidentTracker) Proxy.newProxyInstance(IncidentTracker.class.getClassLoader(),
                new Class<?>[]{IncidentTracker.class}, (proxy, method, args) -> {
                    incidents.add(args[1]);
                    return null;
                });

        new FileBasedStatsDao(resources, provider, tracker, null);

        assertEquals(List.of("Error loading columnId.json file"), incidents);
        assertEquals("{\"requests\":3,", Files.readString(file));
    }
}
