/*
 * Binds one plotted line to a column: a display name, a color, a sub-index, an optional divisor
 * column and a scale flag. Its structured form refers to columns by their index rather than by
 * name, so it depends on indexes having been assigned to the columns first.
 */
package com.dalsatro.n6platform.server.core.content.stats;

import com.dalsatro.n6platform.server.core.types.StructuredInfo;

import java.util.HashMap;
import java.util.Map;

public class Series implements StructuredInfo {
    private final String name;
    private final String color;
    private final Column column;
    private final int subIndex;
    private final Column divideByColumn;
    private final boolean scale;

    public Series(String name, String color, Column column, int subIndex, Column divideByColumn, boolean scale) {
        this.name = name;
        this.color = color;
        this.column = column;
        this.subIndex = subIndex;
        this.divideByColumn = divideByColumn;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public Column getColumn() {
        return column;
    }

    public int getSubIndex() {
        return subIndex;
    }

    public String getColor() {
        return color;
    }

    public boolean isScale() {
        return scale;
    }

    public Column getDivideByColumn() {
        return divideByColumn;
    }

    @Override
    public Map<String, Object> jsonObjectAsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        // column must not be null, since its index is read unconditionally.
        map.put("index", column.getIndex());
        map.put("subIndex", subIndex);
        map.put("color", color);
        map.put("scale", scale);
        // The divisor key appears only when a divideBy column exists; for example, columns at
        // index 2 and 5 give index 2 and divideBy 5.
        if(divideByColumn != null) {
            map.put("divideBy", divideByColumn.getIndex());
        }
        return map;
    }
}
