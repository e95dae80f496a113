/*
 * Describes one plot inside a chart: a name, stacked and scalable flags, and a list of y axes,
 * each holding its series. The unit-based constructors build a single left-side YAxis from the
 * unit and series, with or without an auto-scale margin, and pass it to the axis-list constructor.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plot implements StructuredInfo {
    private final String name;
    private final List<YAxis> axes;
    private final boolean stacked;
    private final boolean scalable;

    public Plot(String name, String unit, boolean stacked, boolean scalable, List<Series> series, Double yAxisAutoScaleMargin) {
        this(name, stacked, scalable, Collections.singletonList(new YAxis(unit, series, YAxis.Position.left, yAxisAutoScaleMargin)));
    }

    public Plot(String name, String unit, boolean stacked, boolean scalable, List<Series> series) {
        this(name, stacked, scalable, Collections.singletonList(new YAxis(unit, series, YAxis.Position.left)));
    }

    public Plot(String name, boolean stacked, boolean scalable, List<YAxis> axis) {
        this.name = name;
        this.axes = axis;
        this.stacked = stacked;
        this.scalable = scalable;
    }

    public String getName() {
        return this.name;
    }

    public List<YAxis> getYAxis() {
        return this.axes;
    }

    public boolean isStacked() {
        return stacked;
    }

    public boolean isScalable() { return scalable; }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("scalable", scalable);
        map.put("stacked", stacked);
        // The axis list is stored as given and placed under the key yAxes without copying.
        map.put("yAxes", axes);
        return map;
    }
}
