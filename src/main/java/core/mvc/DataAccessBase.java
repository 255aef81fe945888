package core.mvc;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import core.TaskFailure;
import core.db.Database;
import core.db.OrderBy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes the table named after the subclass (ResponsibleDAO -> responsible), checking
 * the values against the column specs its business object set.
 */
public class DataAccessBase
{
    private BusinessBase.ColumnSpec[] columns = new BusinessBase.ColumnSpec[0];

    public void setColumns(BusinessBase.ColumnSpec... columns) { this.columns = columns; }

    private String table()
    {
        String name = getClass().getSimpleName();
        // ResponsibleDAO gives "responsible". Locale.ROOT keeps the name the same under locales
        // such as Turkish, where "I" lowercases differently.
        return name.substring(0, name.length() - "DAO".length()).toLowerCase(Locale.ROOT);
    }

    /**
     * The new row's id, or -1 when the values break a spec.
     */
    long insert(ValueBase values)
    {
        Map<String, Object> row = checked(values, true, true);

        if (row == null)
            return -1;

        // The keys and values of one TreeMap iterate in the same order, so each column lines up
        // with its placeholder.
        return execute("INSERT INTO " + table() + " (" + String.join(", ", row.keySet()) + ") VALUES ("
            + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values(), true);
    }

    /**
     * Sets the values (but the id) on the row with the values' id; the rows changed.
     */
    int update(ValueBase values)
    {
        // Not whole, so a partial record can be updated without its required columns.
        Map<String, Object> row = checked(values, false, true);

        if (row == null)
            return 0;

        // The id only selects the row, so it is kept out of SET and bound last for the WHERE.
        row.remove("id");
        List<Object> args = new ArrayList<Object>(row.values());
        args.add(values.getMap().get("id"));

        // Joined, this gives "a = ?, b = ? WHERE id IS ?". IS also matches a NULL id.
        return (int)execute("UPDATE " + table() + " SET " + String.join(" = ?, ", row.keySet()) + " = ? WHERE id IS ?", args, false);
    }

    /**
     * Deletes the rows matching every value; the rows deleted.
     */
    int delete(ValueBase values)
    {
        if (checked(values, true, false) == null)
            return 0;

        // The keys in the WHERE and the bound values come from the same map, so they stay in step.
        return (int)execute("DELETE FROM " + table() + where(values), values.getMap().values(), false);
    }

    /**
     * Adds change to the column of the row with that id; true when the row was there.
     */
    boolean adjust(Object id, String column, int change)
    {
        // The column name goes into the SQL text as given. Only the change and the id are bound.
        return execute("UPDATE " + table() + " SET " + column + " = " + column + " + ? WHERE id IS ?", Arrays.<Object>asList(change, id), false) > 0;
    }

    /**
     * The rows matching every value, each a new instance of the values' class.
     */
    List<ValueBase> find(ValueBase values, OrderBy order)
    {
        List<ValueBase> rows = new ArrayList<ValueBase>();

        try (Cursor cursor = query("SELECT * FROM " + table() + where(values) + (order == null ? "" : " ORDER BY " + order), values.getMap().values()))
        {
            while (cursor.moveToNext())
            {
                ValueBase row = values.getClass().getDeclaredConstructor().newInstance();

                for (int i = 0; i < cursor.getColumnCount(); i++)
                {
                    int type = cursor.getType(i);
                    // SQLite integers come back as Long and reals as Double. Any other type is
                    // read as text.
                    row.set(cursor.getColumnName(i), (type == Cursor.FIELD_TYPE_NULL) ? null : (type == Cursor.FIELD_TYPE_INTEGER) ? (Object)cursor.getLong(i)
                        : (type == Cursor.FIELD_TYPE_FLOAT) ? (Object)cursor.getDouble(i) : cursor.getString(i));
                }

                rows.add(row);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new TaskFailure(e.toString(), e.getStackTrace());
        }

        return rows;
    }

    int count(ValueBase values)
    {
        try (Cursor cursor = query("SELECT COUNT(*) FROM " + table() + where(values), values.getMap().values()))
        {
            // COUNT(*) always returns exactly one row.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * A copy of the values with the absent autoTime columns set to now (when stamp), or null when
     * a value's text is shorter than its size or longer than its scale, or (when whole) a required
     * or sized column is absent.
     */
    private Map<String, Object> checked(ValueBase values, boolean whole, boolean stamp)
    {
        // A copy, so stamping never changes the caller's values. Case-insensitive, like ValueBase.
        Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        row.putAll(values.getMap());

        for (BusinessBase.ColumnSpec spec : columns)
        {
            Value value = values.get(spec.name);

            // Absent means the key was never set. A key set to null counts as present.
            if (value == null && whole && (spec.required || spec.size > 0))
                return null;

            // Stamped in whole Unix seconds, as an int.
            if (value == null && stamp && spec.autoTime)
                row.put(spec.name, (int)(System.currentTimeMillis() / 1000));

            // size is a minimum length. A key set to null reads as "" and fails any size above 0.
            if (value != null && (value.toString().length() < spec.size || (spec.scale > 0 && value.toString().length() > spec.scale)))
                return null;
        }

        return row;
    }

    private String where(ValueBase values)
    {
        // No values means no WHERE, so every row matches. IS rather than = lets a null value match
        // NULL.
        return values.getMap().isEmpty() ? "" : " WHERE " + String.join(" IS ? AND ", values.getMap().keySet()) + " IS ?";
    }

    private long execute(String sql, Collection<Object> args, boolean insert)
    {
        try (SQLiteStatement statement = Database.get().compileStatement(sql))
        {
            bind(statement, args);
            // executeInsert gives the new rowid, or -1 on failure. executeUpdateDelete gives the
            // rows changed.
            return insert ? statement.executeInsert() : statement.executeUpdateDelete();
        }
    }

    /**
     * rawQuery binds only strings; this cursor factory binds each value as its own type.
     */
    private Cursor query(String sql, final Collection<Object> args)
    {
        return Database.get().rawQueryWithFactory(new SQLiteDatabase.CursorFactory()
        {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query)
            {
                bind(query, args);
                return new SQLiteCursor(driver, table, query);
            }
        }, sql, null, null);
    }

    private static void bind(SQLiteProgram program, Collection<Object> args)
    {
        int index = 0;

        for (Object arg : args)
            DatabaseUtils.bindObjectToProgram(program, ++index, arg);
    }
}
