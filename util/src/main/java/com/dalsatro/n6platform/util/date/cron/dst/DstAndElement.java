/*
 * Combines several DST sub-elements into one cron element whose next-or-same time is the latest
 * time any of them proposes, never earlier than the current time. The list is copied at
 * construction, so the set stays fixed, and toString joins the parts with "&".
 */
package com.dalsatro.n6platform.util.date.cron.dst;

import com.dalsatro.n6platform.util.date.cron.CronElement;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Composite AND element: combines multiple Dst sub-elements, taking the latest result from the
 * following calculation as the constraint.
 */
public class DstAndElement implements CronElement {

    private final List<DstElement> elements;

    DstAndElement(List<DstElement> elements) {
        if (elements == null || elements.isEmpty()) {
            throw new IllegalArgumentException("DstAndElement requires at least one sub-element");
        }
        // List.copyOf yields an unmodifiable copy, so getElements can hand it out and later edits
        // to the caller's list have no effect.
        this.elements = List.copyOf(elements);
    }

    public List<DstElement> getElements() {
        return elements;
    }

    @Override
    public ZonedDateTime nextOrSame(ZonedDateTime current, ZonedDateTime after) {
        // Starting from current keeps the result at current when no candidate is later; e.g. from
        // 08:00, candidates 09:00 and 10:30 give 10:30.
        ZonedDateTime latest = current;

        for (DstElement element : elements) {
            ZonedDateTime candidate = element.nextOrSame(current, after);
            if (candidate.isAfter(latest)) {
                latest = candidate;
            }
        }

        return latest;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DstAndElement{");
        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                sb.append("&");
            }
            sb.append(elements.get(i));
        }
        sb.append("}");
        return sb.toString();
    }
}
