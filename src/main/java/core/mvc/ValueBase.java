package core.mvc;

import java.util.Map;
import java.util.TreeMap;

/**
 * Named values of one record. Keys match ignoring case, as SQLite's column names do.
 */
public class ValueBase
{
    /**
     * Case-insensitive, so "NIS" and "nis" are one key and the later set wins.
     */
    private final Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    public ValueBase() { super(); }

    /**
     * Returns the caller's own type, so a chain can start from a subclass. A Value is stored
     * as the object it holds.
     */
    @SuppressWarnings("unchecked")
    public <T extends ValueBase> T set(String key, Object value)
    {
        // Unwrapping keeps get() from ever returning a Value that holds another Value.
        values.put(key, (value instanceof Value) ? ((Value)value).asObject() : value);
        // Unchecked: assigning the result to another subclass throws ClassCastException at the
        // call site.
        return (T)this;
    }

    /**
     * Null when the key was never set.
     */
    public Value get(String key) { return values.containsKey(key) ? new Value(values.get(key)) : null; }

    public boolean hasKeys(String... keys)
    {
        for (String key : keys)
            if (! values.containsKey(key)) return false;

        return true;
    }

    public ValueBase remove(String key) { values.remove(key); return this; }

    /**
     * The live map. Changes to it change these values.
     */
    public Map<String, Object> getMap() { return values; }
}
