/*
 * Picks, for each column value class and statistics type, a StatisticsDataType that parses and
 * formats values, gives a start value, combines two values, subtracts them and tests for
 * emptiness. Long, Integer, Double and List are supported, and any other class is rejected. A
 * memoizer builds one instance per (class, type) pair and hands back that instance on later
 * requests. The numeric types add or keep the maximum depending on the statistics type. The list
 * type keeps one whole list instead of merging elements.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.content.stats.StatisticsType;
import com.dalsatro.n6platform.server.core.exceptions.ServerApiException;
import com.dalsatro.n6platform.util.basic.Conditions;
import com.dalsatro.n6platform.util.basic.Streams;
import com.dalsatro.n6platform.util.basic.StringUtils;
import com.dalsatro.n6platform.util.basic.Strings;
import com.dalsatro.n6platform.util.cache.Memoizer;
import com.dalsatro.n6platform.util.datastructures.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Builds {@link StatisticsDataType} based on class and {@link StatisticsType}
 */
public class StatisticsDataTypeProvider {
    /**
     * Classes are matched by identity, so subclasses and primitive class objects such as
     * long.class reach the else branch and throw ServerApiException.
     */
    private final Memoizer<Pair<Class<?>, StatisticsType>, StatisticsDataType> memoizer = new Memoizer<>((Pair<Class<?>, StatisticsType> key) -> {
        Class<?> clazz = key.getA();
        StatisticsType type = key.getB();
        if (Long.class == clazz) {
            return new LongStatisticsDataType(type);
        } else if (Integer.class == clazz) {
            return new IntegerStatisticsDataType(type);
        } else if(Double.class == clazz) {
            return new DoubleStatisticsDataType(type);
        } else if (List.class == clazz) {
            return new ListStatisticsDataType();
        } else {
            throw new ServerApiException("Statistics type not supported", "class", clazz.getName());
        }
    });

    /**
     * The unchecked cast holds because the memoizer builds the data type from the same class that
     * is passed in here.
     */
    public <T> StatisticsDataType<T> getStatisticsDataType(Class<T> clazz, StatisticsType type) {
        //noinspection unchecked
        return (StatisticsDataType<T>) memoizer.compute(new Pair<>(clazz, type));
    }

    private static class LongStatisticsDataType implements StatisticsDataType<Long> {
        private final StatisticsType statisticsType;

        public LongStatisticsDataType(StatisticsType statisticsType) {
            this.statisticsType = statisticsType;
        }

        @Override
        public Long fromString(String data) {
            // Blank text gives null; any other non-numeric text makes Long.valueOf throw
            // NumberFormatException.
            return Strings.isBlank(data) ? null : Long.valueOf(data);
        }

        @Override
        public String toStringValue(Long data) {
            // A null value is written as "null".
            return String.valueOf(data);
        }

        @Override
        public Long getStartValue() {
            return 0L;
        }

        @Override
        public Long summarize(Long a, Long b) {
            // SUM adds, and every other statistics type keeps the maximum; e.g. 3 and 7 give 10
            // for SUM and 7 otherwise. A null argument fails on unboxing, and sums past the long
            // range wrap.
            return statisticsType == StatisticsType.SUM ? a + b : Math.max(a, b);
        }

        @Override
        public Long subtract(Long a, Long b) {
            return a - b;
        }

        @Override
        public boolean isEmpty(Long data) {
            // Zero counts as empty just like null.
            return data == null || data == 0;
        }
    }

    /**
     * Behaves like the long type, but parses, adds and compares int values, so sums past the int
     * range wrap.
     */
    private static class IntegerStatisticsDataType implements StatisticsDataType<Integer> {
        private final StatisticsType statisticsType;

        public IntegerStatisticsDataType(StatisticsType statisticsType) {
            this.statisticsType = statisticsType;
        }

        @Override
        public Integer fromString(String data) {
            return Strings.isBlank(data) ? null : Integer.valueOf(data);
        }

        @Override
        public String toStringValue(Integer data) {
            return String.valueOf(data);
        }

        @Override
        public Integer getStartValue() {
            return 0;
        }

        @Override
        public Integer summarize(Integer a, Integer b) {
            return statisticsType == StatisticsType.SUM ? a + b : Math.max(a, b);
        }

        @Override
        public Integer subtract(Integer a, Integer b) {
            return a - b;
        }

        @Override
        public boolean isEmpty(Integer data) {
            return data == null || data == 0;
        }
    }

    /**
     * Behaves like the long type, but with doubles and a fixed three-decimal text form.
     */
    private static class DoubleStatisticsDataType implements StatisticsDataType<Double> {
        private final StatisticsType statisticsType;

        public DoubleStatisticsDataType(StatisticsType statisticsType) {
            this.statisticsType = statisticsType;
        }

        @Override
        public Double fromString(String data) {
            return Strings.isBlank(data) ? null : Double.valueOf(data);
        }

        @Override
        public String toStringValue(Double data) {
            // The output always has three decimals, e.g. 2.0 gives 2.000; the decimal separator
            // is always a dot.
            return String.format(Locale.ROOT, "%.3f", data);
        }

        @Override
        public Double getStartValue() {
            return 0D;
        }

        @Override
        public Double summarize(Double a, Double b) {
            return statisticsType == StatisticsType.SUM ? a + b : Math.max(a, b);
        }

        @Override
        public Double subtract(Double a, Double b) {
            return a - b;
        }

        @Override
        public boolean isEmpty(Double data) {
            // compareTo treats -0.0 as less than 0.0, so -0.0 and NaN are not empty; only null and
            // 0.0 are.
            return data == null || data.compareTo(0D) == 0;
        }
    }

    /**
     * Holds lists of longs as '/'-separated text, ignores the statistics type and supports no
     * delta.
     */
    private static class ListStatisticsDataType implements StatisticsDataType<List<Long>> {

        public ListStatisticsDataType() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public List<Long> fromString(String data) {
            // "3/0/7" becomes [3, 0, 7] and an empty string gives an empty list; any part that is
            // not a number makes Long.valueOf throw.
            List<String> split = data.isEmpty() ? new ArrayList<>() : StringUtils.split(data, '/');
            return split.stream().map(Long::valueOf).collect(Collectors.toList());
        }

        @Override
        public String toStringValue(List<Long> data) {
            // Null elements are written as 0, e.g. [3, null] becomes "3/0".
            return Streams.of(data).map(value -> Conditions.nvl(value, 0L)).map(Object::toString).collect(Collectors.joining("/"));
        }

        @Override
        public List<Long> getStartValue() {
            return new ArrayList<>();
        }

        @Override
        public List<Long> summarize(List<Long> a, List<Long> b) {
            if (!a.isEmpty() && !b.isEmpty()) {
                // Keeps the list with the larger first element, e.g. [5, 1] against [3, 9] keeps
                // [5, 1]. A null first element in a picks b; an empty list on either side picks the other.
                return a.get(0) != null && b.get(0) != null && a.get(0) < b.get(0) ? b : (a.get(0) == null ? b : a);
            } else {
                // If either list is empty, the other one is returned, so two empty lists give a.
                return a.isEmpty() ? b : a;
            }
        }

        @Override
        public List<Long> subtract(List<Long> a, List<Long> b) {
            // Any List column sampled as a delta throws here from the second sample() call onward.
            throw new RuntimeException("Delta not supported for List");
        }

        @Override
        public boolean isEmpty(List<Long> data) {
            if (data != null) {
                for (Long datum : data) {
                    // The list counts as empty unless some element is non-null and non-zero; a
                    // null list is empty.
                    if (datum != null && datum != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
