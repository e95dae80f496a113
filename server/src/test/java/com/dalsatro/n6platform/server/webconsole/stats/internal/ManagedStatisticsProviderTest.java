package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.LongColumn;
import com.dalsatro.n6platform.server.core.content.stats.Sample;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsType;
import com.dalsatro.n6platform.server.core.content.stats.StatsDao;
import com.dalsatro.n6platform.server.core.content.stats.StatsDocument;
import com.dalsatro.n6platform.server.core.content.stats.TimePeriod;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ManagedStatisticsProviderTest {

    @Test
    void deltaColumnIsWrittenAsDifferenceFromTheSecondReadingOn() throws Exception {
        LongColumn column = LongColumn.of("requests", StatisticsType.SUM, true);
        StatisticsProvider provider = new StatisticsProvider() {
            public String getName() { return "test"; }
            public List<Chart> getCharts() { return List.of(); }
            public List<Column<?>> getColumns() { return List.of(column); }
            public void prepareSample() { }
        };
        List<Object> written = new ArrayList<>();
        StatsDocument document = new StatsDocument() {
            public List<Sample> readSamples(long from, long to) { return List.of(); }
            public void writeSample(Sample sample) { written.add(sample.getData()[0]); }
        };
        StatsDao dao = (StatsDao) Proxy.newProxyInstance(StatsDao.class.getClassLoader(), new Class<?>[]{StatsDao.class},
                (proxy, method, args) -> "getIdForColumn".equals(method.getName()) ? 0 : "getDataDocument".equals(method.getName()) ? document : null);
        ManagedStatisticsProvider managed = new ManagedStatisticsProvider(provider, TimePeriod.createDefaultTimePeriod(),
                new StatisticsDataTypeProvider(), p -> dao, null);
        long minute = 0;
        for (long reading : new long[]{10, 25, 30}) {
            column.setData(reading);
            managed.sample(new Date(++minute * 60_000));
        }
        assertEquals(List.of(10L, 15L, 5L), written);
    }
}
