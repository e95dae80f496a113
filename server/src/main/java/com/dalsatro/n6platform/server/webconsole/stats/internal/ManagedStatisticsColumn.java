/*
 * Pairs a statistics column with its data type and stored id. It delegates value conversion and
 * arithmetic to the data type, and data, index and delta flag to the column.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.server.core.content.stats.Column;

public class ManagedStatisticsColumn<T> {
    private final Column<T> column;
    private final StatisticsDataType<T> dataType;
    private final int columnId;

    public ManagedStatisticsColumn(Column<T> column, StatisticsDataType<T> dataType, int columnId) {
        this.column = column;
        this.dataType = dataType;
        this.columnId = columnId;
    }

    public T fromString(String value) {
        return dataType.fromString(value);
    }

    public String toStringValue(T o) {
        return dataType.toStringValue(o);
    }

    public T getStartValue() {
        return dataType.getStartValue();
    }

    /**
     * A null side counts as absent: the other value is returned, or null when both are null, so
     * the data type only ever sees two non-null values.
     */
    public T summarize(T a, T b) {
        if (a == null) {
            return b;
        } else if (b == null) {
            return a;
        } else {
            return dataType.summarize(a, b);
        }
    }

    /**
     * Only a null b is short-circuited to a; a null a with a non-null b still goes to the data
     * type.
     */
    public T subtract(T a, T b) {
        if (b == null) {
            return a;
        } else {
            return dataType.subtract(a, b);
        }
    }

    public boolean isSampleDelta() {
        return column.isSampleDelta();
    }

    public T getData() {
        return column.getData();
    }

    public int getColumnId() {
        return columnId;
    }

    public int getIndex() {
        return column.getIndex();
    }

    public boolean isEmpty(T value) {
        return dataType.isEmpty(value);
    }

    public Column<T> getColumn() {
        return column;
    }
}
