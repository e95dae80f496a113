/*
 * Aggregates the occurrences of one named incident class: track records the first and the latest
 * IncidentInstance and raises a counter, and jsonObjectAsMap reads those values back into a map
 * for output. Each field is an atomic or concurrent holder, so single reads and writes need no
 * locking, but updates spanning several fields are not atomic together. The linked issue is a
 * StringConfig bound to the given ConfigStateProvider, and callers can attach listeners to it
 * through addJiraIssueListener. Functional areas are collected by name alongside, and the alert
 * flag, state and enabled flag are plain settable values.
 */
package com.dalsatro.n6platform.server.core.incidents.internal;

import com.dalsatro.n6platform.server.core.config.types.ConfigChangedListener;
import com.dalsatro.n6platform.server.core.config.types.ConfigStateProvider;
import com.dalsatro.n6platform.server.core.config.types.StringConfig;
import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentInstance;
import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Aggregate for one incident class name: first and last occurrence, count, alert flag and linked
 * issue.
 */
public class IncidentClass implements StructuredInfo {

    // -----------------------------------------------------------------------------------------------------------------
    private final AtomicReference<IncidentInstance> firstInstance;
    private final AtomicReference<IncidentInstance> lastInstance;
    private final AtomicLong count;
    private final AtomicBoolean triggersAlert;
    private final StringConfig jiraIssue;

    private final AtomicBoolean enabled;

    private final AtomicReference<IncidentClassState> state;
    private final long id;
    /**
     * Keyed by functional area name, which addFunctionalArea uses as the key for putIfAbsent.
     */
    private final ConcurrentMap<String, FunctionalArea> functionalAreas;
    private final String name;

    // -----------------------------------------------------------------------------------------------------------------
    public IncidentClass(String name, long id, ConfigStateProvider configStateProvider) {
        // First and last instance start as null and stay null until track is first called, which
        // decides the optional keys in jsonObjectAsMap.
        this.firstInstance = new AtomicReference<>();
        this.lastInstance = new AtomicReference<>();
        this.count = new AtomicLong();
        this.triggersAlert = new AtomicBoolean();
        // Starts with an empty issue value, so requiresFollowup is true until one is configured.
        this.jiraIssue = new StringConfig("");
        this.enabled = new AtomicBoolean(true);
        // State and enabled are kept apart; changing one never updates the other.
        this.state = new AtomicReference<>(IncidentClassState.ENABLED);
        this.functionalAreas = new ConcurrentHashMap<>();

        this.name = name;
        this.id = id;
        // The provider is attached after the config object is built, so the issue value is tied to
        // the caller's configuration state.
        this.jiraIssue.setConfigStateProvider(configStateProvider);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public void addJiraIssueListener(ConfigChangedListener jiraIssueListener) {
        jiraIssue.addListener(jiraIssueListener);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public void track(IncidentInstance incidentInstance) {
        // Only the first tracked instance is kept here; later calls leave it unchanged.
        this.firstInstance.compareAndSet(null, incidentInstance);
        // The three updates are not atomic together, so a reader may see the new last instance
        // before the count rises.
        this.lastInstance.set(incidentInstance);
        count.incrementAndGet();
    }

    // -----------------------------------------------------------------------------------------------------------------
    public long getCount() {
        return count.get();
    }

    public IncidentInstance getFirstInstance() {
        return firstInstance.get();
    }

    public IncidentInstance getLastInstance() {
        return lastInstance.get();
    }

    // -----------------------------------------------------------------------------------------------------------------
    public boolean triggersAlert() {
        return triggersAlert.get();
    }

    public void setTriggersAlert(boolean triggersAlert) {
        this.triggersAlert.set(triggersAlert);
    }

    /**
     * Returns the same config object this class reads, so a value set through it changes what
     * requiresFollowup and jsonObjectAsMap report.
     */
    public StringConfig getJiraIssue() {
        return jiraIssue;
    }

    // -----------------------------------------------------------------------------------------------------------------
    public void setState(IncidentClassState newState) {
        this.state.set(newState);
    }

    public IncidentClassState getState() {
        return state.get();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Collection<FunctionalArea> getFunctionalAreas() {
        // A read-only view over the concurrent map's values, not a copy, so areas added later show
        // up in a collection already handed out.
        return Collections.unmodifiableCollection(functionalAreas.values());
    }

    public void addFunctionalArea(FunctionalArea functionalArea) {
        if (functionalArea != null) {
            // Null is ignored, and the first area registered under a name wins over later ones.
            functionalAreas.putIfAbsent(functionalArea.getName(), functionalArea);
        }
    }

    public boolean requiresFollowup() {
        // True while the configured issue value is empty.
        return this.jiraIssue.get().isEmpty();
    }

    public boolean enabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enableOrDisabled) {
        this.enabled.set(enableOrDisabled);
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("incidentClass", name);
        // The AtomicLong object itself is stored rather than a snapshot of its value, so what the
        // map holds keeps moving as track is called.
        map.put("count", count);
        map.put("jiraIssue", jiraIssue.get());

        // Each instance is read once into a local, so the null check and getTime see the same
        // object even if track runs at the same time.
        IncidentInstance first = firstInstance.get();
        if (first != null) {
            map.put("firstOccurence", first.getTime());
        }

        // The latest instance is read only once, so the last-occurrence time, responsible and
        // reporter entries all come from that one instance.
        IncidentInstance last = lastInstance.get();

        // Before any track call these three keys are absent, so the map then holds only the name,
        // count and issue.
        if (last != null) {
            map.put("lastOccurence", last.getTime());
            map.put("responsible", last.getResponsible());
            map.put("reporter", last.getReporter());
        }
        return map;
    }
}
