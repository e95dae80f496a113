/*
 * Checks that PrometheusMetricsFormatter writes a metric's HELP and TYPE header once when two
 * collectors share its name, escapes a newline in the description and a quote in a label value,
 * and reports a collector whose stream throws to the incident tracker while still writing the
 * other collector's sample.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalsatro.n6platform.server.core.incidents.FunctionalArea;
import com.dalsatro.n6platform.server.core.incidents.IncidentTracker;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class PrometheusMetricsFormatterTest {

    private static PrometheusCollector collector(String name, Stream<PrometheusSample> samples) {
        return new PrometheusCollector() {
            @Override public String name() { return name; }
            @Override public String description() { return "Requests\nper host"; }
            @Override public void preCollect() { }
            @Override public Stream<PrometheusSample> collect() { return samples; }
        };
    }

    @Test
    void writesGaugesOncePerNameAndReportsFailingCollector() throws Exception {
        List<String> incidents = new ArrayList<>();
        // Each call on the tracker, whatever its method, records its second argument and returns
        // null, so the count asserted below is a count of calls.
        IncidentTracker tracker = (IncidentTracker) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IncidentTracker.class},
                (proxy, method, args) -> incidents.add((String) args[1]) ? null : null);
        PrometheusMetricsFormatter formatter = new PrometheusMetricsFormatter(tracker, new FunctionalArea("P", null, "P"));
        String name = PrometheusMetricsFormatter.standardize("n6_http.requests");
        PrometheusSample sample = new PrometheusSample(name, List.of("host"), List.of("a\"b"), 2, 0L);

        StringWriter out = new StringWriter();
        formatter.writeFormat(out, Stream.of(
                collector(name, Stream.of(sample)),
                collector("broken", Stream.generate(() -> { throw new IllegalStateException(); })),
                collector(name, Stream.of(sample))));

        // standardize gave n6_http_requests, with the dot turned into an underscore, and the value
        // 2 prints as 2.0.
        String line = "n6_http_requests{host=\"a\\\"b\"} 2.0\n";
        assertEquals("# HELP n6_http_requests Requests\\nper host\n# TYPE n6_http_requests gauge\n" + line + line, out.toString());
        assertEquals(1, incidents.size());
        assertEquals(name, PrometheusMetricsFormatter.standardize(name));
    }
}
