/*
 * Record written to the content log after each sampling round: milliseconds since the previous
 * round, how long the round took, and up to ten provider names with their sampling times. Lombok
 * generates the getters, equals, hashCode, toString and the three-argument constructor the sampler
 * calls.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.content.Content;
import com.dalsatro.n6platform.server.core.content.Field;
import com.dalsatro.n6platform.server.core.content.Format;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@Content(
        contentType = "server.StatsScapeLog",
        members = {
                "lastScrape",
                "scrapeDuration",
                "topExpensiveProviders"
        },
        category = "webconsole")
public class StatsScrapeLog {
    @Field(format = Format.DURATION, caption = "Last Scrape (ago)")
    private final long lastScrape;
    @Field(format = Format.DURATION, caption = "Scrape Duration")
    private final long scrapeDuration;
    @Field(format = Format.STRUCTURED_INFO, caption = "Expensive Providers(10)", width = 300)
    private final Map<String, Long> topExpensiveProviders;
}
