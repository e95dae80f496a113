package com.dalsatro.n6platform.server.webconsole.stats.internal.content;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;

import java.util.List;

/**
 * Describes the format of the data points returned by the corresponding {@link StatsContentGenerator content generator}.
 * <p>
 * Instances of {@link #StatsContent()} are sent by the {@link StatsContentGenerator content provider} on successful subscription requests.
 * Data points are provided in {@link #getData()} and the timestamp of when the data points were collected is provided in {@link #getTimestamp()}
 * </p>
 */
@Content(
    contentType = "server.Stats",
    members = {"timestamp", "data"},
    hideFromMenu = true
)
public class StatsContent {

    // Holds one data point's values; the generator fills it from the point's data array.
    private List<Object> data;
    private Long timestamp;

    @Field
    public List<Object> getData() {
        return data;
    }

    // Both getters are @Field, so each update carries the timestamp and the data listed in
    // members.
    @Field
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }


}
