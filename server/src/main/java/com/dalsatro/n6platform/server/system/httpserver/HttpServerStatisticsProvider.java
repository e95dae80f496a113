/*
 * Exposes one HTTP server's pool figures as statistics, keyed by its port. On each sample,
 * prepareSample copies the server's pool metrics and its started flag into four MAX columns, which
 * the chart and the Prometheus export then read. The chart plots three of these columns as series.
 * getColumns lists all four, and all four are exported because exportAllColumnsToPrometheus
 * returns true.
 */
package com.dalsatro.n6platform.server.system.httpserver;

import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.Colors;
import com.dalsatro.n6platform.server.core.content.stats.Column;
import com.dalsatro.n6platform.server.core.content.stats.Plot;
import com.dalsatro.n6platform.server.core.content.stats.Series;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsProvider;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class HttpServerStatisticsProvider implements StatisticsProvider {
    private final com.dalsatro.n6platform.server.system.httpserver.HttpServer httpServer;
    /**
     * Set to 1 while the server reports itself started and to 0 otherwise. It has no series in the
     * chart, so it is seen only through getColumns and the export.
     */
    private final Column<Integer> portAvailable = new Column<>("portAvailable", StatisticsType.MAX, Integer.class, false);
    private final Column<Integer> httpMaxPoolSize = new Column<>("httpMaxPoolSize", StatisticsType.MAX, Integer.class, false);
    private final Column<Integer> httpCurrentPoolSize = new Column<>("httpPoolSize", StatisticsType.MAX, Integer.class, false);
    private final Column<Integer> httpActivePoolSize = new Column<>("httpActiveCount", StatisticsType.MAX, Integer.class, false);
    private final List<Column<?>> columns = Arrays.asList(httpMaxPoolSize, httpCurrentPoolSize, httpActivePoolSize, portAvailable);
    private final List<Chart> charts;

    public HttpServerStatisticsProvider(HttpServer httpServer) {
        this.httpServer = httpServer;
        // getName reads httpServer, so the field must be assigned before this line. The chart's
        // name and id take the port as it is at construction, while getName and description read
        // it again on each call.
        this.charts = List.of(new Chart(getName(),
                List.of(new Plot( "HTTP Pool", null, false, false, List.of(
                        new Series("httpMaxPoolSize", Colors.GREY, httpMaxPoolSize, 0, null, false),
                        new Series("httpPoolSize", Colors.BLUE, httpCurrentPoolSize, 0, null, false),
                        new Series("httpActiveCount", Colors.GREEN, httpActivePoolSize, 0, null, false)
                ))) , "system", null, false, getName()));

    }

    @Override
    public List<Column<?>> getColumns() {
        return columns;
    }

    @Override
    public void prepareSample() {
        // The metrics are fetched once, so the three pool columns come from the same snapshot.
        var poolMetrics = httpServer.getPoolMetrics();
        httpMaxPoolSize.setData(poolMetrics.getMaximumPoolSize());
        httpCurrentPoolSize.setData(poolMetrics.getPoolSize());
        httpActivePoolSize.setData(poolMetrics.getActiveCount());
        portAvailable.setData(httpServer.isStarted() ? 1 : 0);
    }

    @Override
    public String getName() {
        return "server.HTTPPool-" + httpServer.getPort();
    }

    @Override
    public List<Chart> getCharts() {
        return charts;
    }

    @Override
    public boolean exportToPrometheus() {
        return true;
    }

    @Override
    public boolean exportAllColumnsToPrometheus() {
        return true;
    }

    @Override
    public String description() {
        return "HTTP Pool:" + httpServer.getPort();
    }

    @Override
    public String metricsName() {
        return "server_http_pool";
    }

    @Override
    public Map<String, Supplier<Object>> labels() {
        // A method reference, so the port is read each time the label is evaluated rather than
        // once here.
        return Map.of("port", httpServer::getPort);
    }
}
