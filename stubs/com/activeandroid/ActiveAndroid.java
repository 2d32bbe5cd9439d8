// Stand-in for ActiveAndroid (not served here): the ORM's entry point over Android's own SQLite.
// Each Model subclass gets a table named after the class, its columns the class's fields.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
    }

    /** The database, with the model's table created on its first use. */
    public static SQLiteDatabase open(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getSimpleName())
            .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : Model.columns(type)) {
            Class<?> kind = field.getType();
            String column = kind == String.class ? "TEXT"
                : kind == double.class || kind == Double.class || kind == float.class || kind == Float.class ? "REAL"
                : "INTEGER";
            sql.append(", ").append(field.getName()).append(' ').append(column);
        }
        database.execSQL(sql.append(')').toString());
        return database;
    }
}
