// Stand-in for ActiveAndroid (not served here): a row of the table named after its class. Its
// non-static fields are the columns; save inserts or updates it, delete removes it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private Long id;

    /**
     * Unlike ActiveAndroid, whose save gives back the row id as a Long, this save returns nothing
     * and its id stays private.
     */
    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getName();
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else values.put(name, value.toString()); // the column affinity turns numbers back
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = getClass().getSimpleName();
        if (id == null) {
            id = ActiveAndroid.open(getClass()).insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.open(getClass()).update(table, values, "Id = ?", new String[]{id.toString()});
        }
    }

    public final void delete() {
        if (id == null) return;
        ActiveAndroid.open(getClass()).delete(getClass().getSimpleName(), "Id = ?", new String[]{id.toString()});
        id = null;
    }

    /**
     * Unlike ActiveAndroid, which takes only fields carrying its Column annotation, this takes
     * every declared field that is not static, transient or synthetic, from the class up to Model,
     * under its own name.
     */
    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** Reads the cursor's current row into a new instance of the model class. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            T model = type.getDeclaredConstructor().newInstance();
            ((Model) model).id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getName());
                Class<?> kind = field.getType();
                if (cursor.isNull(index)) {
                    if (!kind.isPrimitive()) field.set(model, null);
                } else if (kind == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (kind == boolean.class || kind == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (kind == long.class || kind == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (kind == int.class || kind == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (kind == double.class || kind == Double.class) {
                    field.set(model, cursor.getDouble(index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
