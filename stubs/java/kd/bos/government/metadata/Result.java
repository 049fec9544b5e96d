package kd.bos.government.metadata;

import java.util.Map;

/**
 * Stand-in for one row of a metadata query, by lower-case column label.
 */
public class Result {

    private final Map<String, Object> columns;

    Result(Map<String, Object> columns) {
        this.columns = columns;
    }

    public String getString(String column) {
        Object value = columns.get(column.toLowerCase());
        return value == null ? null : value.toString();
    }
}
