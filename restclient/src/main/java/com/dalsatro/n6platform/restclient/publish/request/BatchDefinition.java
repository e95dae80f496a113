/*
 * Describes a batch schedule and turns it into a JSON-ready map. The fields are schedule parts
 * kept as strings (day of month, hours, minutes, seconds, month, year, day of week, time zone), a
 * type, two SLA numbers, entity names, a delivery-schedule flag and free-form extra fields. Values
 * go into Builder and build() copies them into a new instance, rejecting a blank id or name.
 * jsonObjectAsMap writes every fixed field under its own key, then adds any extra fields.
 */
package com.dalsatro.n6platform.restclient.publish.request;

import com.dalsatro.n6platform.util.basic.AssertionUtils;
import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.ValSafeMap;
import com.dalsatro.n6platform.util.json.JsonMapConvertible;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchDefinition implements JsonMapConvertible {
    private final String id;
    private final String name;
    private final String dayOfMonth;
    private final String hours;
    private final String minutes;
    private final String seconds;
    private final String month;
    private final String year;
    private final String timeZone;
    private final String dayOfWeek;
    private final String type;
    private final Long batchRunStartSla;
    private final Long batchRunEndSla;
    private final List<String> entities;
    private final Boolean hasDeliverySchedule;
    /**
     * The builder's own map, not a copy. If it existed at build time, later withField calls on the
     * same builder also show up here; if it was still null, a map the builder creates later is not
     * seen.
     */
    private final Map<String, Object> additionalFields;

    private BatchDefinition(Builder builder) {
        // Only id and name are checked; every other field may be null.
        this.id = Guards.notBlank(builder.id, "id");
        this.name = Guards.notBlank(builder.name, "name");
        this.dayOfMonth = builder.dayOfMonth;
        this.hours = builder.hours;
        this.minutes = builder.minutes;
        this.seconds = builder.seconds;
        this.month = builder.month;
        this.timeZone = builder.timeZone;
        this.dayOfWeek = builder.dayOfWeek;
        this.year = builder.year;
        this.batchRunStartSla = builder.batchRunStartSla;
        this.batchRunEndSla = builder.batchRunEndSla;
        // Holds the list passed to the builder as is, with no copy made.
        this.entities = builder.entities;
        this.hasDeliverySchedule = builder.hasDeliverySchedule;
        this.type = builder.type;
        this.additionalFields = builder.additionalFields;
    }

    public Long getBatchRunStartSla() {
        return batchRunStartSla;
    }

    public Long getBatchRunEndSla() {
        return batchRunEndSla;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDayOfMonth() {
        return this.dayOfMonth;
    }

    public String getHours() {
        return this.hours;
    }

    public String getMinutes() {
        return this.minutes;
    }

    public String getSeconds() {
        return this.seconds;
    }

    public String getMonth() {
        return this.month;
    }

    public String getYear() {
        return this.year;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public String getDayOfWeek() {
        return this.dayOfWeek;
    }

    public String getType() {
        return this.type;
    }

    public List<String> getEntities() {
        return this.entities;
    }

    public Map<String, Object> getAdditionalFields() {
        return this.additionalFields;
    }

    /**
     * Starts with every field null, so id and name must be set before build succeeds.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public Boolean getHasDeliverySchedule() {
        return hasDeliverySchedule;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        // Fixed keys are added first, in this order, whatever their values; what add does with a
        // null value depends on ValSafeMap.
        ValSafeMap<String, Object> mapBuilder = ValSafeMap.mutable()
                .add("id", getId())
                .add("name", getName())
                .add("dayOfMonth", getDayOfMonth())
                .add("hours", getHours())
                .add("minutes", getMinutes())
                .add("seconds", getSeconds())
                .add("month", getMonth())
                .add("year", getYear())
                .add("timeZone", getTimeZone())
                .add("dayOfWeek", getDayOfWeek())
                .add("batchRunStartSla", getBatchRunStartSla())
                .add("batchRunEndSla", getBatchRunEndSla())
                .add("entities", getEntities())
                .add("hasDeliverySchedule", getHasDeliverySchedule())
                .add("type", getType());
        // Extra fields are added after the fixed keys, so an extra field named like a fixed one,
        // such as type, reaches add a second time and the result depends on ValSafeMap.add.
        if (Guards.notEmpty(getAdditionalFields())) {
            getAdditionalFields().forEach(mapBuilder::add);
        }

        return mapBuilder.map();
    }

    public static class Builder {
        /**
         * Created lazily by withField, so it stays null when no extra field is added.
         */
        private Map<String, Object> additionalFields;
        private Long batchRunStartSla;
        private Long batchRunEndSla;
        private String id;
        private String name;
        private String dayOfMonth;
        private String hours;
        private String minutes;
        private String seconds;
        private String month;
        private String year;
        private String timeZone;
        private String dayOfWeek;
        private String type;
        private List<String> entities;
        private Boolean hasDeliverySchedule;

        public Builder batchRunStartSla(Long batchRunStartSla) {
            this.batchRunStartSla = batchRunStartSla;
            return this;
        }

        public Builder batchRunEndSla(Long batchRunEndSla) {
            this.batchRunEndSla = batchRunEndSla;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder dayOfMonth(String dayOfMonth) {
            this.dayOfMonth = dayOfMonth;
            return this;
        }

        public Builder hours(String hours) {
            this.hours = hours;
            return this;
        }

        public Builder minutes(String minutes) {
            this.minutes = minutes;
            return this;
        }

        public Builder seconds(String seconds) {
            this.seconds = seconds;
            return this;
        }

        public Builder month(String month) {
            this.month = month;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder timeZone(String timeZone) {
            this.timeZone = timeZone;
            return this;
        }

        public Builder dayOfWeek(String dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
            return this;
        }


        /**
         * The list is stored by reference and passed unchanged to the built object.
         */
        public Builder entities(List<String> entities) {
            this.entities = entities;
            return this;
        }

        public Builder hasDeliverySchedule(Boolean hasDeliverySchedule) {
            this.hasDeliverySchedule = hasDeliverySchedule;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * Rejects a blank name or a null value; adding the same name twice keeps only the later
         * value, because HashMap.put replaces it.
         */
        public Builder withField(String name, Object value) {
            AssertionUtils.notBlank(name, "name");
            AssertionUtils.notNull(value, "value");
            if (additionalFields == null) {
                additionalFields = new HashMap<>();
            }
            additionalFields.put(name, value);
            return this;
        }

        /**
         * Throws when id or name is blank, since those checks run in the BatchDefinition
         * constructor.
         */
        public BatchDefinition build() {
            return new BatchDefinition(this);
        }
    }
}
