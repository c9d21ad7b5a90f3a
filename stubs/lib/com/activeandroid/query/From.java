// A small stand-in for the ActiveAndroid library (not served by Maven Central), written from the
// app's calls; not the real library.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

/**
 * A query on one model's table. The where arguments are bound as SQL parameters: booleans as 1/0,
 * enums by name, models by row id, anything else as its String.valueOf.
 */
public final class From {

    private final Class<? extends Model> type;
    private String where;
    private String[] arguments;
    private String orderBy;

    From(Class<? extends Model> type) {
        this.type = type;
    }

    public Class<? extends Model> getType() {
        return type;
    }

    /**
     * A second call replaces the first clause and its arguments; ActiveAndroid joins the clauses
     * with AND.
     */
    public From where(String clause, Object... args) {
        where = clause;
        arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            arguments[i] = toArgument(args[i]);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        return (List<T>) ActiveAndroid.query(type, where, arguments, orderBy, null);
    }

    /**
     * The first row, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<? extends Model> models = ActiveAndroid.query(type, where, arguments, orderBy, "1");
        return models.isEmpty() ? null : (T) models.get(0);
    }

    private static String toArgument(Object arg) {
        if (arg instanceof Boolean) {
            return (Boolean) arg ? "1" : "0";
        } else if (arg instanceof Enum) {
            return ((Enum<?>) arg).name();
        } else if (arg instanceof Model) {
            return String.valueOf(((Model) arg).getId());
        }
        return String.valueOf(arg);
    }
}
