package com.almelio.api;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a query, read fully from the ResultSet so that they outlive the connection. Each
 * row maps column label to value, in column order.
 */
public final class QueryResult {

    private final List<Map<String, Object>> rows;

    private QueryResult(List<Map<String, Object>> rows) {
        this.rows = Collections.unmodifiableList(rows);
    }

    public static QueryResult fromResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int columns = meta.getColumnCount();
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= columns; i++) {
                row.put(meta.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(Collections.unmodifiableMap(row));
        }
        return new QueryResult(rows);
    }

    public static QueryResult empty() {
        return new QueryResult(List.of());
    }

    public List<Map<String, Object>> getRows() { return rows; }

    public int size() { return rows.size(); }

    public boolean isEmpty() { return rows.isEmpty(); }

    /** The value of the column in the row (0-based), or null when there is no such row or column. */
    public Object getValue(int rowIndex, String column) {
        if (rowIndex < 0 || rowIndex >= rows.size()) return null;
        return rows.get(rowIndex).get(column);
    }
}
