/*
 * Describes one retrieval request. It is built only through four builders returned by latest(),
 * timeSeries(), batchRun() and batchRunsInfo(), and each builder's constructor sets just its own
 * mode flag to true. FilterBuilder holds the settings shared by all modes and their defaults, and
 * each subclass adds setters for its mode plus a build() that hands the builder to the private
 * constructor. The constructor copies every setting and then enforces cross-field rules.
 * Afterwards only the API key can change, and from, to and range field are read from the date
 * range filters first when any exist.
 */
package com.dalsatro.n6platform.restclient.retrieval;

import com.dalsatro.n6platform.restclient.DataFormat;
import com.dalsatro.n6platform.restclient.DateTimeFormat;
import com.dalsatro.n6platform.restclient.MapBuilder;
import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * The RestFilter is a wrapper of all query filters of a retrieval request
 */
public class RestFilter {

    private final String namespace;
    private final String entityName;
    private final String requestId;
    private final DataFormat dataFormat;
    private final boolean compression;
    private final boolean envelop;
    private final List<String> entitiesId;
    private final Date from;
    private final Date to;
    /**
     * Among latest, timeseries, batchRun and batchRunsInfo, the builder in use sets one to true
     * and the others stay null.
     */
    private final Boolean latest;
    private final Boolean timeseries;
    private final Boolean batchRun;
    private final Boolean batchRunsInfo;
    private final Integer limit;
    private final String after;
    /**
     * Each pair holds a field key and its allowed values, in the order they were added. Repeated
     * keys stay as separate pairs.
     */
    private final List<Pair<String, List<String>>> fieldFilters;
    private final DateTimeFormat dateTimeFormat;
    private final List<String> projections;
    private final List<DateRangeFilter> dateRangeFilters;
    private final Integer modulus;
    private final Integer part;
    private final String batchRunId;
    private final String batchId;
    private final Boolean descending;
    private final List<String> sortBy;
    private final List<String> inlineEntities;
    private final String groupBy;
    private final String groupById;
    private final Integer clientRequestTimeout;

    /**
     * The API key is the only non-final field, so it can be set after build() through
     * apiKey(String).
     */
    private String apiKey;
    private final Boolean showStreamCursor;
    private final Boolean showMessage;
    private final Boolean nextUrl;

    private RestFilter(FilterBuilder<?> builder) {
        this.namespace = builder.namespace;
        this.entityName = builder.entityName;
        this.dataFormat = builder.dataFormat;
        this.compression = builder.compression;
        this.entitiesId = builder.entitiesId;
        this.from = builder.from;
        this.to = builder.to;
        this.limit = builder.limit;
        this.after = builder.after;
        this.latest = builder.latest;
        this.timeseries = builder.timeseries;
        this.batchRun = builder.batchRun;
        this.fieldFilters = builder.fieldsFilter;
        this.dateTimeFormat = builder.dateTimeFormat;
        this.projections = builder.projections;
        this.requestId = builder.requestId;
        this.envelop = builder.envelop;
        this.dateRangeFilters = builder.dateRangeFilters;
        this.modulus = builder.modulus;
        this.part = builder.part;
        this.batchRunId = builder.batchRunId;
        this.batchId = builder.batchId;
        this.batchRunsInfo = builder.batchRunsInfo;
        this.descending = builder.descending;
        this.sortBy = builder.sortBy;
        this.apiKey = builder.apiKey;
        this.inlineEntities = builder.inlineEntities;
        this.groupBy = builder.groupBy;
        this.groupById = builder.groupById;
        this.clientRequestTimeout = builder.clientRequestTimeout;
        this.showStreamCursor = builder.showStreamCursor;
        this.showMessage = builder.showMessage;
        this.nextUrl = builder.nextUrl;

        // Setting only one of the two is rejected; for example, modulus 4 with no part throws
        // here.
        if ((modulus != null && part == null) || (modulus == null && part != null)) {
            throw new IllegalArgumentException("both modulus and part are required");
        }

        // Part must be below modulus. For example, modulus 4
        // accepts part 3 and rejects part 4.
        if (modulus != null && part >= modulus) {
            throw new IllegalArgumentException("Part value must be less than modulus, part:" + part + ", modulus:" + modulus);
        }

        // groupBy must name a key that was passed to addToFieldFilters; for example, groupBy
        // "site" needs a "site" filter. fieldFilters is never null here because the builder always
        // supplies its own list.
        if (groupBy != null && fieldFilters.stream().noneMatch(p -> groupBy.equals(p.left()))) {
            throw new IllegalArgumentException("GroupBy '" + groupBy + "' must be used with matching filter parameter");
        }
    }

    public Integer getClientRequestTimeout() {
        return clientRequestTimeout;
    }

    public Boolean getLatest() {
        return latest;
    }

    public boolean isEnvelop() {
        return envelop;
    }

    public Boolean isShowStreamCursor() {
        return showStreamCursor;
    }

    public Boolean isNextUrl() {
        return nextUrl;
    }

    public String getRequestId() {
        return requestId;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getAfter() {
        return after;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getEntityName() {
        return entityName;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public boolean isCompression() {
        return compression;
    }

    public List<String> getEntitiesId() {
        return entitiesId;
    }

    public Boolean getBatchRun() {
        return batchRun;
    }

    public String getBatchRunId() {
        return batchRunId;
    }

    public Boolean getBatchRunsInfo() {
        return batchRunsInfo;
    }

    public String getBatchId() {
        return batchId;
    }

    public List<String> inlineEntities() {
        return inlineEntities;
    }

    public String groupBy() {
        return groupBy;
    }

    public String groupById() {
        return groupById;
    }

    public Boolean descending() { return descending; }

    public List<String> sortBy() {
        return sortBy;
    }

    public String apiKey() {
        return apiKey;
    }

    public void apiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * With ranges on "a" (from 10) and "b" (from 20), this returns Date 10; later ranges and the
     * plain from field are ignored. Among the setters shown, only Latest.range adds ranges, and
     * only the TimeSeries and GetBatchRuns range methods set from and to.
     */
    public Date getFrom() {
        if (dateRangeFilters != null && !dateRangeFilters.isEmpty()) {
            return dateRangeFilters.get(0).getFrom();
        }
        return from;
    }

    /**
     * Only the first range is read, so this can return null even when a later range has an end
     * bound.
     */
    public Date getTo() {
        if (dateRangeFilters != null && !dateRangeFilters.isEmpty()) {
            return dateRangeFilters.get(0).getTo();
        }
        return to;
    }

    public Boolean getTimeseries() {
        return timeseries;
    }

    /**
     * Unlike getFrom and getTo, this covers every range, for example "created,updated". It returns
     * null when there are none.
     */
    public String getRangeField() {
        if (dateRangeFilters != null && !dateRangeFilters.isEmpty()) {
            return DateRangeFilter.getRangeFields(dateRangeFilters);
        }
        return null;
    }

    public Integer getModulus() {
        return modulus;
    }

    public Integer getPart() {
        return part;
    }


    public List<Pair<String, List<String>>> getFieldFilters() {
        return fieldFilters;
    }


    public DateTimeFormat getDateTimeFormat() {
        return dateTimeFormat;
    }


    public List<String> getProjections() {
        return projections;
    }

    public List<DateRangeFilter> getDateRangeFilters() {
        return dateRangeFilters;
    }

    public static Latest latest() {
        return new Latest();
    }

    public static TimeSeries timeSeries() {
        return new TimeSeries();
    }

    public static BatchRun batchRun() {
        return new BatchRun();
    }

    public static GetBatchRuns batchRunsInfo() {
        return new GetBatchRuns();
    }

    /**
     * Reads every field declared on this class through reflection and returns them sorted by field
     * name in a TreeMap. Any failure ends the loop silently, and the fields gathered up to that
     * point are still returned.
     */
    public Map<String, Object> requestInfo() {
        var map = MapBuilder.<String, Object>builder();
        try {
            for (Field field : RestFilter.class.getDeclaredFields()) {
                map.put(field.getName(), field.get(this));
            }
        } catch (Throwable ignored) {
        }
        return new TreeMap<>(map.build());
    }

    /**
     * T is the concrete builder type, so the shared setters cast this to T and chaining keeps
     * access to subclass methods. For example, latest().limit(10).range(...) compiles.
     */
    public static class FilterBuilder<T> {

        String apiKey;
        String namespace;
        String entityName;

        String after;
        String requestId;
        /**
         * Defaults are JSON format, compression on, and envelope, stream cursor, message and
         * nextUrl all off. Every other setting stays null until its setter is called.
         */
        DataFormat dataFormat = DataFormat.JSON;
        Date from;
        Date to;
        Integer limit;
        Boolean latest;
        Boolean timeseries;
        Boolean batchRun;
        Boolean batchRunsInfo;
        Boolean envelop = false;
        Boolean compression = true;
        List<String> entitiesId;
        List<String> projections;
        Boolean showStreamCursor = false;
        Boolean showMessage = false;
        Boolean nextUrl = false;
        /**
         * These two lists are created up front and never replaced, so every built filter has
         * non-null field filters and date range filters, possibly empty.
         */
        final List<Pair<String, List<String>>> fieldsFilter = new ArrayList<>();
        DateTimeFormat dateTimeFormat;
        final List<DateRangeFilter> dateRangeFilters = new ArrayList<>();
        Integer modulus;
        Integer part;
        String batchRunId;
        String batchId;
        Boolean descending;
        List<String> sortBy;
        List<String> inlineEntities;
        String groupBy;
        String groupById;
        Integer clientRequestTimeout;

        public T namespace(String namespace) {
            this.namespace = Guards.notBlank(namespace, "namespace");
            return (T) this;
        }


        public T entityName(String entityName) {
            this.entityName = Guards.notBlank(entityName, "entityName");
            return (T) this;
        }

        public T projections(List<String> projections) {
            this.projections = projections;
            return (T) this;
        }

        public T envelop(boolean envelop) {
            this.envelop = envelop;
            return (T) this;
        }

        public T dataFormat(DataFormat dataFormat) {
            this.dataFormat = AssertionUtils.notNull(dataFormat, "dataFormat");
            return (T) this;
        }

        public T compression(boolean compression) {
            this.compression = compression;
            return (T) this;
        }

        public T dateTimeFormat(DateTimeFormat dateTimeFormat) {
            this.dateTimeFormat = dateTimeFormat;
            return (T) this;
        }

        public T entitiesId(List<String> entitiesId) {
            this.entitiesId = AssertionUtils.notNull(entitiesId, "entitiesId");
            return (T) this;
        }

        /**
         * Calls are not merged; adding "site" twice gives two separate pairs.
         */
        public T addToFieldFilters(String fieldKey, List<String> values) {
            fieldsFilter.add(new Pair<>(fieldKey, values));
            return (T) this;
        }

        public T requestId(String requestId) {
            this.requestId = requestId;
            return (T) this;
        }

        public T limit(Integer limit) {
            this.limit = limit;
            return (T) this;
        }

        /**
         * This stays null unless the setter is called, so descending() can return null, which is
         * distinct from false.
         */
        public T descending(boolean descending) {
            this.descending = descending;
            return (T) this;
        }

        public T nextUrl(boolean nextUrl) {
            this.nextUrl = nextUrl;
            return (T) this;
        }

        public T showStreamCursor(boolean showStreamCursor) {
            this.showStreamCursor = showStreamCursor;
            return (T) this;
        }

        public T showMessage(boolean showMessage) {
            this.showMessage = showMessage;
            return (T) this;
        }

        public T sortBy(List<String> sortBy) {
            this.sortBy = sortBy;
            return (T) this;
        }

        public T apiKey(String apiKey) {
            this.apiKey = apiKey;
            return (T) this;
        }

        /**
         * This stays null unless the setter is called.
         */
        public T clientRequestTimeout(int clientRequestTimeout) {
            this.clientRequestTimeout = clientRequestTimeout;
            return (T) this;
        }
    }

    public static class Latest extends FilterBuilder<Latest> {
        Latest() {
            this.latest = true;
        }

        /**
         * The duplicate check runs before the new range is constructed, so a second range on the
         * same field is rejected even when its bounds differ. The DateRangeFilter constructor then
         * rejects a range where both bounds are null.
         */
        public Latest range(String rangeField, Date from, Date to) {
            for (var filter : this.dateRangeFilters) {
                if (filter.getRangeField().equals(rangeField)) {
                    throw new IllegalArgumentException("rangeField " + rangeField + " already added");
                }
            }
            this.dateRangeFilters.add(new DateRangeFilter(rangeField, from, to));
            return this;
        }

        public Latest after(String afterId) {
            this.after = afterId;
            return this;
        }

        /**
         * modulus and part must both be set before build(), and part must be below modulus; the
         * constructor checks both.
         */
        public Latest modulus(@Nonnull Integer modulus) {
            this.modulus = Guards.notNull(modulus, "modulus");
            return this;
        }

        public Latest part(@Nonnull Integer part) {
            this.part = Guards.notNull(part, "part");
            return this;
        }

        /**
         * @param groupBy should be param in {@link #addToFieldFilters(String, List)} method.
         */
        public Latest groupBy(String groupBy) {
            this.groupBy = groupBy;
            return this;
        }

        /**
         * specify related entities to return with the data.
         */
        public Latest inlineEntities(List<String> inlineEntities) {
            this.inlineEntities = inlineEntities;
            return this;
        }

        /**
         * This can throw IllegalArgumentException from the constructor's modulus, part and groupBy
         * checks.
         */
        public RestFilter build() {
            return new RestFilter(this);
        }
    }

    public static class TimeSeries extends FilterBuilder<TimeSeries> {
        TimeSeries() {
            this.timeseries = true;
        }

        /**
         * Stores the after value as given; after(String, Date, Object...) builds this value in the
         * joined form.
         */
        public TimeSeries afterAsString(String after) {
            this.after = after;
            return this;
        }

        /**
         * Constructs a value for <tt>after</tt> param by joining the given values with commas,
         * dates encoded as epoch milliseconds
         *
         * @param id      value of <tt>id</tt> key, if null the value is not set
         * @param afterDt value of <tt>after</tt> param
         * @param tsKeys  other optional values appended after <tt>afterDt</tt>; null values are skipped
         * @return this builder itself for chaining purposes
         */
        public TimeSeries after(String id, Date afterDt, Object... tsKeys) {
            // For after("x", new Date(1000), "k", null), the result is "x,1000,k". Null values are
            // dropped rather than kept as empty slots, so a null afterDt gives "x,k". When id is
            // null, any after value set earlier stays as it was.
            if (id != null) {
                var after = Stream.concat(Stream.of(new Serializable[]{id, afterDt}), Arrays.stream(tsKeys))
                        .filter(Objects::nonNull).map(this::mapper)
                        .collect(Collectors.joining(","));
                this.afterAsString(after);
            }

            return this;
        }

        private String mapper(Object o) {
            Object val = o instanceof Date ? ((Date) o).getTime() : o;
            return val == null ? null : String.valueOf(val);
        }

        /**
         * Either bound may be null, but not both. Each call replaces both earlier bounds.
         */
        public TimeSeries range(Date from, Date to) {
            if (from == null && to == null) {
                throw new IllegalArgumentException("Fields from and to cannot both be null");
            }
            this.from = from;
            this.to = to;
            return this;
        }

        /**
         * Only null, "first" and "last" are accepted, and the check is case-sensitive, so "First"
         * is rejected.
         */
        public TimeSeries groupById(String groupById) {
            if (groupById != null) {
                if (!groupById.equals("first") && !groupById.equals("last")) {
                    throw new IllegalArgumentException("Invalid groupById value:" + groupById + ". Supported value: first/last.");
                }
            }
            this.groupById = groupById;
            return this;
        }

        public RestFilter build() {
            return new RestFilter(this);
        }
    }

    public static class BatchRun extends FilterBuilder<BatchRun> {
        BatchRun() {
            this.batchRun = true;
        }

        /**
         * The batch run ID set here is required by build().
         */
        public BatchRun batchRun(String batchRunId) {
            this.batchRunId = batchRunId;
            return this;
        }

        public BatchRun after(String afterId) {
            this.after = afterId;
            return this;
        }

        /**
         * Only this builder checks for required values before construction; a missing namespace,
         * entity name or batch run ID fails here.
         */
        public RestFilter build() {
            assertIt(namespace, "namespace");
            assertIt(entityName, "entityName");
            assertIt(batchRunId, "batchRunId");
            return new RestFilter(this);
        }

        /**
         * Rejects any value that Guards.empty reports as empty.
         */
        private void assertIt(String value, String key) {
            if (Guards.empty(value)) {
                throw new IllegalArgumentException(key + " cant be null");
            }
        }
    }


    public static class GetBatchRuns extends FilterBuilder<GetBatchRuns> {
        GetBatchRuns() {
            this.batchRunsInfo = true;
        }

        public GetBatchRuns batch(String batchId) {
            this.batchId = batchId;
            return this;
        }

        public GetBatchRuns after(String afterId) {
            this.after = afterId;
            return this;
        }

        /**
         * Either bound may be null, but not both; each call replaces both earlier bounds.
         */
        public GetBatchRuns range(Date from, Date to) {
            if (from == null && to == null) {
                throw new IllegalArgumentException("Fields from and to cannot both be null");
            }
            this.from = from;
            this.to = to;
            return this;
        }

        public RestFilter build() {
            return new RestFilter(this);
        }
    }
}
