package core.mvc;

import core.TaskFailure;
import core.db.OrderBy;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Business rules over one record's values; the matching DAO (ResponsibleBD -> ResponsibleDAO)
 * reads and writes them.
 */
public class BusinessBase
{
    public enum ChangeOp { ADD, REMOVE }

    private final ValueBase values;
    private final DataAccessBase dataAccess;
    private OrderBy order;

    public BusinessBase(ValueBase values)
    {
        this.values = values;

        try
        {
            // com.x.ResponsibleBD loads com.x.ResponsibleDAO through its no-argument constructor.
            // A name not ending in "BD" loads the class itself, which then fails the cast.
            dataAccess = (DataAccessBase)Class.forName(getClass().getName().replaceAll("BD$", "DAO")).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new TaskFailure(e.toString(), e.getStackTrace());
        }
    }

    public ValueBase getValues() { return values; }

    public DataAccessBase getDataAccess() { return dataAccess; }

    /**
     * Inserts the values; on success they hold the new row's id.
     */
    public boolean save()
    {
        // -1 comes back both when the specs reject the values and when SQLite cannot insert.
        long id = dataAccess.insert(values);

        if (id == -1)
            return false;

        // Stored as a long. Value.asInt still reads it.
        values.set("id", id);
        return true;
    }

    /**
     * True only when some row changed.
     */
    public boolean update() { return dataAccess.update(values) > 0; }

    public boolean delete() { return dataAccess.delete(values) > 0; }

    public BusinessBase sortBy(OrderBy order) { this.order = order; return this; }

    /**
     * A null order adds no ORDER BY.
     */
    public List<ValueBase> findList() { return dataAccess.find(values, order); }

    /**
     * The matches in an array of the values' own class (e.g. ResponsibleVO[]).
     */
    public ValueBase[] findArray()
    {
        List<ValueBase> rows = findList();
        // Typed as the values' class, so callers can cast the result to ResponsibleVO[].
        return rows.toArray((ValueBase[])Array.newInstance(values.getClass(), rows.size()));
    }

    public int count() { return dataAccess.count(values); }

    public boolean exists() { return count() > 0; }

    public ValueBase value()
    {
        List<ValueBase> rows = findList();
        // Only the first match, in sort order when one was set. Null when there is none.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean adjust(String column) { return adjust(column, ChangeOp.ADD); }

    /**
     * Adds or takes one from the counter column of the row with the values' id.
     */
    public boolean adjust(String column, ChangeOp op) { return dataAccess.adjust(values.getMap().get("id"), column, (op == ChangeOp.ADD) ? 1 : -1); }

    /**
     * A column's rule: its text is at least size and at most scale (0 = no limit) long; a required
     * or sized column must be present on save and delete; an absent autoTime column gets the
     * current Unix seconds on save and update.
     */
    public static class ColumnSpec
    {
        final String name;
        int size;
        int scale;
        boolean required;
        boolean autoTime;

        public ColumnSpec(String name) { this.name = name; }

        public ColumnSpec setSize(int size) { this.size = size; return this; }

        public ColumnSpec setScale(int scale) { this.scale = scale; return this; }

        public ColumnSpec setRequired(boolean required) { this.required = required; return this; }

        public ColumnSpec setAutoTime(boolean autoTime) { this.autoTime = autoTime; return this; }
    }
}
