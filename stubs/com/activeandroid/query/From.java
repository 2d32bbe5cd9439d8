// Stand-in for ActiveAndroid (not served here): a query on one model's table, its values bound
// as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> table;
    private String where;
    private String[] args = new String[0];
    private String orderBy;

    From(Class<? extends Model> table) {
        this.table = table;
    }

    public From where(String clause, Object... values) {
        where = clause;
        args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            args[i] = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) query("");
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<? extends Model> rows = query(" LIMIT 1");
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    private List<? extends Model> query(String limit) {
        // The table is named after the model class's simple name only; ActiveAndroid itself takes
        // the name from a @Table annotation when the class has one.
        String sql = "SELECT * FROM " + table.getSimpleName()
            + (where == null ? "" : " WHERE " + where)
            + (orderBy == null ? "" : " ORDER BY " + orderBy) + limit;
        List<Model> rows = new ArrayList<>();
        try (Cursor cursor = ActiveAndroid.open(table).rawQuery(sql, args)) {
            while (cursor.moveToNext()) rows.add(Model.load(table, cursor));
        }
        return rows;
    }
}
