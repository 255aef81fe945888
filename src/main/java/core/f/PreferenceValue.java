/*
 * Wraps a manager and a key so that a preference can be read later. Each read goes back to the
 * manager's SharedPreferences and falls back to the field's configured default, converted to its
 * declared type, when the key is absent.
 */
package core.f;

public class PreferenceValue {

    private PreferenceManager manager;
    private String key;

    public PreferenceValue(PreferenceManager manager, String key) {
        setManager(manager);
        setKey(key);
    }

    /**
     * The default is parsed before the read, so a field whose default is not an integer throws
     * even when a value is stored.
     */
    public int asInt() {
        return getManager().getPreferences().getInt(getKey(),
                Integer.parseInt(getManager().findField(getKey()).getDefaultValue().toString()));
    }

    /**
     * Reads with getString, so it suits STRING fields; the default's text is returned when the key
     * is absent.
     */
    @Override
    public String toString() {
        return getManager().getPreferences().getString(getKey(),
                getManager().findField(getKey()).getDefaultValue().toString());
    }

    public Object getValue() {
        PreferenceField field = getManager().findField(getKey());

        // Returns a boxed value for each declared type; any other type falls through to the string
        // read at the end.
        if (field.getType() == FieldType.BOOLEAN)
            return getManager().getPreferences()
                    .getBoolean(getKey(), Boolean.parseBoolean(field.getDefaultValue().toString()));

        if (field.getType() == FieldType.FLOAT)
            return getManager().getPreferences()
                    .getFloat(getKey(), Float.parseFloat(field.getDefaultValue().toString()));

        if (field.getType() == FieldType.INTEGER)
            return getManager().getPreferences()
                    .getInt(getKey(), Integer.parseInt(field.getDefaultValue().toString()));

        if (field.getType() == FieldType.LONG)
            return getManager().getPreferences()
                    .getLong(getKey(), Long.parseLong(field.getDefaultValue().toString()));

        return getManager().getPreferences().getString(getKey(), field.getDefaultValue().toString());
    }

    private String getKey() {
        return key;
    }

    private void setKey(String key) {
        this.key = key;
    }

    private PreferenceManager getManager() {
        return manager;
    }

    private void setManager(PreferenceManager manager) {
        this.manager = manager;
    }

}
