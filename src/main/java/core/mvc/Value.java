/*
 * Wraps one stored object and converts it on read: a Number converts directly, any other object
 * through its trimmed text.
 */
package core.mvc;

/**
 * One stored value, read as the type the caller needs; null reads as 0, false or "".
 */
public class Value
{
    private final Object value;

    public Value(Object value) { this.value = value; }

    public Object asObject() { return value; }

    /**
     * Text goes through asLong and is then cast, so "5000000000" becomes 705032704 instead of
     * failing.
     */
    public int asInt() { return (value instanceof Number) ? ((Number)value).intValue() : (int)asLong(); }

    public long asLong()
    {
        if (value instanceof Number) return ((Number)value).longValue();
        // Text that isn't a whole number, such as "1.5", throws NumberFormatException.
        return (value == null) ? 0 : Long.parseLong(value.toString().trim());
    }

    public double asDouble()
    {
        if (value instanceof Number) return ((Number)value).doubleValue();
        return (value == null) ? 0 : Double.parseDouble(value.toString().trim());
    }

    public boolean asBoolean()
    {
        if (value instanceof Boolean) return (Boolean)value;
        if (value instanceof Number) return ((Number)value).intValue() != 0;
        // Null reads as "" and so false; "TRUE" matches ignoring case.
        return Boolean.parseBoolean(toString());
    }

    @Override
    public String toString() { return (value == null) ? "" : value.toString(); }
}
