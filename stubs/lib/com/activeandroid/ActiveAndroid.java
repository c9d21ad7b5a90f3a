// A small stand-in for the ActiveAndroid library (not served by Maven Central), written from the
// app's calls; not the real library.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the one SQLite database of the models. Each model's table is created on its first use
 * from the model's @Column fields, with an "Id" primary key.
 */
public final class ActiveAndroid {

    private static final String DATABASE_NAME = "activeandroid.db";

    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        ActiveAndroid.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Both callbacks are empty in this stub, so no tables are made when the database is
        // created and upgrades run nothing. ActiveAndroid creates its models' tables when the
        // database is created and runs migration scripts on upgrade. Here getDatabase creates each
        // table on first use.
        helper = new SQLiteOpenHelper(ActiveAndroid.context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        createdTables.clear();
    }

    /**
     * Runs a query on the model's table and returns its rows as models.
     */
    public static <T extends Model> List<T> query(Class<T> type, String selection, String[] selectionArgs,
            String orderBy, String limit) {
        List<T> models = new ArrayList<>();
        Cursor cursor = getDatabase(type).query(getTableName(type), null, selection, selectionArgs, null, null,
                orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                models.add(Model.fromCursor(type, cursor));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /**
     * The database, with the model's table created when it is not there yet.
     */
    static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : Model.getColumnFields(type)) {
                sql.append(", ").append(field.getAnnotation(Column.class).name()).append(' ')
                        .append(getSqlType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    static String getTableName(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static Uri getContentUri(Class<? extends Model> type) {
        return Uri.parse("content://" + context.getPackageName() + "/" + getTableName(type));
    }

    static void notifyChange(Class<? extends Model> type) {
        context.getContentResolver().notifyChange(getContentUri(type), null);
    }

    private static String getSqlType(Class<?> type) {
        if (type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || type == Date.class
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + type);
    }
}
