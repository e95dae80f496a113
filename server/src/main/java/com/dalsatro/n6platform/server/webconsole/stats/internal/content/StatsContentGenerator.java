/*
 * Serves subscriptions for stats content. subscribe reads chartName, period, startTime and endTime
 * from the subscription context and hands them to loadStatistics. loadStatistics looks up the
 * statistics retriever for the chart and raises a ChartEvent describing the chart. It then raises
 * one StatsContent update per data point for the period and time range, and finally a RestartInfo
 * event for each restart in the same range. The generator registers itself with the content
 * registry when it is constructed and keeps no per-subscription state.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.content;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dalsatro.n6platform.server.core.content.ContentRegistry;
import com.dalsatro.n6platform.server.core.content.StatelessContentGenerator;
import com.dalsatro.n6platform.server.core.content.SubscriptionContext;
import com.dalsatro.n6platform.server.core.content.stats.Chart;
import com.dalsatro.n6platform.server.core.content.stats.DataPoint;
import com.dalsatro.n6platform.server.core.content.stats.StatisticsRetriever;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.content.Restart;
import com.dalsatro.n6platform.server.webconsole.contentlog.internal.content.RestartHistoryProvider;
import com.dalsatro.n6platform.server.webconsole.provider.internal.ContentApiException;
import com.dalsatro.n6platform.server.webconsole.stats.internal.StatisticsRegistryImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Handles subscription requests for the content type <code>server.Stats</code> and provides the respective statistics
 * according to the chart and period specified in the subscription.
 * <p>
 * The subscription is expected to hold the parameters <code>chartName</code>, <code>period</code>, <code>startTime</code> and <code>endTime</code>.
 * On successful subscription data is returned in the form of {@link StatsContent}. In case the specified <code>chartName</code> can not be
 * found, a {@link ContentApiException} "Chart not found" is thrown and no content is written.
 * </p>
 */
@Singleton
public class StatsContentGenerator implements StatelessContentGenerator<StatsContent, Long> {

    private final StatisticsRegistryImpl statisticsRegistry;
    private final RestartHistoryProvider restartHistoryProvider;

    @Inject
    public StatsContentGenerator(StatisticsRegistryImpl statisticsRegistry,
                                 ContentRegistry contentRegistry,
                                 RestartHistoryProvider restartHistoryProvider) {
        this.statisticsRegistry = statisticsRegistry;
        this.restartHistoryProvider = restartHistoryProvider;
        // Registering in the constructor makes the generator known to the content registry as soon
        // as injection creates this singleton.
        contentRegistry.register(this);
    }

    @Override
    public Class<StatsContent> getContentClass() {
        return StatsContent.class;
    }

    @Override
    public void subscribe(SubscriptionContext<StatsContent, Long> subscriptionContext) {
        String chartName = subscriptionContext.getParameter("chartName", String.class);
        String period = subscriptionContext.getParameter("period", String.class);
        Date startTime = subscriptionContext.getParameter("startTime", Date.class);
        Date endTime = subscriptionContext.getParameter("endTime", Date.class);

        loadStatistics(subscriptionContext, chartName, period, startTime, endTime);
    }

    private void loadStatistics(SubscriptionContext<StatsContent, Long> subscriptionContext,
                                String chartName, String period, Date startTime, Date endTime) {
        // A null result means no provider serves this chart name; that case throws in the outer
        // else branch with field "Name".
        StatisticsRetriever statisticsProvider = statisticsRegistry.getStatisticsProvider(chartName);

        if (statisticsProvider != null) {
            // Even with a provider, the chart description can be missing; that throws with field
            // "Chart", so the two "Chart not found" failures differ by field name.
            Chart chartInfo = statisticsProvider.getChart(chartName);
            if (chartInfo != null) {
                Map<String, Object> chartEvent = chartInfo.jsonObjectAsMap();
                // crossNodeSupported is added only when true, so clients see the key missing
                // rather than false.
                if (statisticsProvider.isCrossNode())
                    chartEvent.put("crossNodeSupported", statisticsProvider.isCrossNode());
                // The ChartEvent is raised before any data update, so the receiver gets the chart
                // description before the points.
                subscriptionContext.raiseCustomEvent(chartEvent, "ChartEvent");
            } else
                throw new ContentApiException("Chart not found", "Chart", chartName);

            // The Boolean is unboxed into a primitive, so a null value here would throw
            // NullPointerException.
            boolean crossNode = subscriptionContext.getParameter("crossNode", Boolean.class);
            // startTime and endTime are passed as epoch milliseconds and must be non-null. Each
            // data point becomes its own update, so a range yielding 40 points sends 40
            // StatsContent messages.
            for (DataPoint dataPoint : statisticsProvider.retrieve(period, startTime.getTime(), endTime.getTime(), crossNode)) {
                StatsContent statsContent = new StatsContent();
                statsContent.setData(Arrays.asList(dataPoint.getData()));
                statsContent.setTimestamp(dataPoint.getTime());
                subscriptionContext.raiseUpdate(statsContent);
            }
            // Restarts are taken for the same millisecond range and raised only after all data
            // updates.
            List<Restart> restarts = restartHistoryProvider.getRestarts(startTime.getTime(), endTime.getTime());
            for (Restart restart : restarts) {
                subscriptionContext.raiseCustomEvent(restart.jsonObjectAsMap(), "RestartInfo");
            }
        } else
            throw new ContentApiException("Chart not found", "Name", chartName);
    }
}
