/*
 * Describes one statistics chart: its plots, its menu placement (category, title, path and hidden
 * flag), supplement elements, optional periods, a per-second start flag, and a Prometheus URL that
 * can be set after construction. Only part of this goes into the structured map; the menu data is
 * exposed through getters instead.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chart implements StructuredInfo {
    private final String name;
    private final List<Plot> plots;
    private final boolean hideFromMenu;
    private final String menuTitle;
    private final String category;
    private final String[] supplementElements;
    private final List<String> periods;
    private final String menuPath;
    private final boolean startPerSecond;
    /**
     * The only non-final field: it is null until setPrometheusUrl is called, and it is left out of
     * the map while null.
     */
    private String prometheusUrl;

    public Chart(String name, List<Plot> plots, String category, String[] supplementElements, boolean hideFromMenu) {
        // The shorter constructors chain down to the nine-argument one, defaulting menuTitle to
        // the chart name, periods and menuPath to null, and startPerSecond to false.
        this(name, plots, category, supplementElements, hideFromMenu, name);
    }

    public Chart(String name, List<Plot> plots, String category, String[] supplementElements, boolean hideFromMenu, String menuTitle) {
        this(name, plots, category, supplementElements, hideFromMenu, menuTitle, null);
    }

    public Chart(String name, List<Plot> plots, String category, String[] supplementElements, boolean hideFromMenu, String menuTitle, List<String> periods) {
        this(name, plots, category, supplementElements, hideFromMenu, menuTitle, periods, null);
    }

    public Chart(String name, List<Plot> plots, String category, String[] supplementElements, boolean hideFromMenu, String menuTitle, List<String> periods, String menuPath) {
        this(name, plots, category, supplementElements, hideFromMenu, menuTitle, periods, menuPath, false);
    }

    public Chart(String name, List<Plot> plots, String category, String[] supplementElements, boolean hideFromMenu, String menuTitle, List<String> periods, String menuPath, boolean startPerSecond) {
        this.name = name;
        this.plots = plots;
        this.category = category;
        this.supplementElements = supplementElements;
        this.hideFromMenu = hideFromMenu;
        this.menuTitle = menuTitle;
        this.periods = periods;
        this.menuPath = menuPath;
        this.startPerSecond = startPerSecond;
    }

    public void setPrometheusUrl(String prometheusUrl) {
        this.prometheusUrl = prometheusUrl;
    }

    public String getName() {
        return name;
    }

    public List<Plot> getPlots() {
        return plots;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        // Optional keys appear only when set: periods when non-null, perSecond only as true and
        // never as false, and prometheusUrl when non-null. For example, a chart built with the
        // five-argument constructor and no URL yields just name and plots.
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("plots", this.plots);
        if(this.periods != null) {
            map.put("periods", this.periods);
        }
        if(this.startPerSecond) {
            map.put("perSecond", true);
        }
        if(this.prometheusUrl != null) {
            map.put("prometheusUrl", this.prometheusUrl);
        }
        return map;
    }

    public boolean hideFromMenu() {
        return hideFromMenu;
    }

    public String getCategory() {
        return category;
    }

    public String[] getSupplementElements() {
        return supplementElements;
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public String getMenuPath() {
        return menuPath;
    }
}
