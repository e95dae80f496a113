/*
 * Describes one chart y axis: a unit label, the side it sits on and the series drawn against it.
 * jsonObjectAsMap turns these into a map for structured output. Only the four-argument constructor
 * sets the auto-scale margin.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YAxis implements StructuredInfo {
    public enum Position {
        right,
        left
    }

    private final String unit;
    private final List<Series> series;
    private final Position position;
    private Double autoScaleMargin;

    public YAxis(String unit, List<Series> series, Position position) {
        this.unit = unit;
        this.series = series;
        this.position = position;
    }

    public YAxis(String unit, List<Series> series, Position position, Double autoScaleMargin) {
        this.unit = unit;
        this.series = series;
        this.position = position;
        this.autoScaleMargin = autoScaleMargin;
    }

    public String getUnit() {
        return unit;
    }

    public List<Series> getSeries() {
        return series;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("unit", unit);
        // String.valueOf gives the constant name, right or left, or the text null when no position
        // was given.
        map.put("position", String.valueOf(position));
        map.put("series", series);
        // The autoscaleMargin key is left out entirely when no margin was set.
        if (autoScaleMargin != null) {
            map.put("autoscaleMargin", autoScaleMargin);
        }
        return map;
    }
}
