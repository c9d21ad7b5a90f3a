// A small stand-in for the ActiveAndroid library (not served by Maven Central), written from the
// app's calls; not the real library.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A row of a table. Subclasses mark their stored fields with @Column and need a no-argument
 * constructor. A field holding another model is stored as that model's row id.
 */
public abstract class Model {

    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row when it has no id yet, else updates the row with this id.
     */
    public final Long save() {
        Class<? extends Model> type = getClass();
        ContentValues values = new ContentValues();
        try {
            for (Field field : getColumnFields(type)) {
                putValue(values, field.getAnnotation(Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = ActiveAndroid.getTableName(type);
        if (mId == null) {
            mId = ActiveAndroid.getDatabase(type).insertOrThrow(table, null, values);
        } else {
            ActiveAndroid.getDatabase(type).update(table, values, "Id = ?", new String[]{String.valueOf(mId)});
        }
        ActiveAndroid.notifyChange(type);
        return mId;
    }

    public final void delete() {
        Class<? extends Model> type = getClass();
        ActiveAndroid.getDatabase(type).delete(ActiveAndroid.getTableName(type), "Id = ?",
                new String[]{String.valueOf(mId)});
        ActiveAndroid.notifyChange(type);
    }

    /**
     * The row with this id, or null.
     */
    public static <T extends Model> T load(Class<T> type, long id) {
        // Each call reads a new object from the table in this stub, whereas ActiveAndroid first
        // checks its entity cache and returns the instance it already holds for that id.
        List<T> models = ActiveAndroid.query(type, "Id = ?", new String[]{String.valueOf(id)}, null, "1");
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * The @Column fields of the class and of its superclasses below Model.
     */
    static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            ((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
            for (Field field : getColumnFields(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                if (cursor.isNull(index)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(model, null);
                    }
                } else {
                    field.set(model, readValue(field.getType(), cursor, index));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        } else if (value instanceof Model) {
            values.put(column, ((Model) value).getId());
        } else {
            throw new IllegalArgumentException("Unsupported column value " + value.getClass());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Class<?> type, Cursor cursor, int index) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(type)) {
            return load((Class<? extends Model>) type, cursor.getLong(index));
        }
        throw new IllegalArgumentException("Unsupported column type " + type);
    }
}
