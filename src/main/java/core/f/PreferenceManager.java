/*
 * Keeps one cached manager over an Android SharedPreferences file whose name, mode, debug flag and
 * typed fields come from a PreferencesConfig. The constructor opens the file through
 * AppContext.context, which must already be set. put converts a value to the field's declared type
 * before storing it. get returns a PreferenceValue that reads later through getPreferences and
 * findField. A key not declared as a field makes either call throw TaskFailure.
 */
package core.f;

import android.content.SharedPreferences;
import android.util.Log;

import core.AppContext;
import core.TaskFailure;

public class PreferenceManager {

    /**
     * The single cached manager; replacing it leaves earlier callers holding the old manager,
     * still bound to the old file.
     */
    private static PreferenceManager instance;
    private PreferencesConfig config;
    private SharedPreferences preferences;

    private PreferenceManager(PreferencesConfig config) {
        setConfig(config);
        loadPreferences();
    }

    public static PreferenceManager getInstance(PreferencesConfig config) {
        if (instance == null) {
            instance = new PreferenceManager(config);
            return instance;
        }

        // Only the name is compared, so a config with a matching name but a different mode, fields
        // or debug flag reuses the old instance until clearInstance is called.
        if (instance.getConfig().getName().equalsIgnoreCase(config.getName()))
            return instance;

        instance = new PreferenceManager(config);
        return instance;
    }

    public static PreferenceManager getDefaultInstance() {
        // The default config is created once and kept in AppContext, so later calls compare
        // against the same name.
        if (AppContext.preferencesConfig == null)
            AppContext.preferencesConfig = new PreferencesConfig();
        return getInstance(AppContext.preferencesConfig);
    }

    public static void clearInstance() {
        instance = null;
    }

    private void loadPreferences() {
        setPreferences(AppContext.context.getSharedPreferences(getConfig().getName(), getConfig().getMode()));
    }

    private PreferencesConfig getConfig() {
        return config;
    }

    private void setConfig(PreferencesConfig config) {
        this.config = config;
    }

    protected SharedPreferences getPreferences() {
        return preferences;
    }

    private void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Case-insensitive linear search; the first field with a matching name wins, so any later
     * duplicate is ignored.
     */
    private FieldType findType(String key) {
        FieldType type = null;
        for (PreferenceField field : getConfig().getFields()) {
            if (field.getName().equalsIgnoreCase(key)) {
                type = field.getType();
                break;
            }
        }
        if (type == null)
            throw new TaskFailure(String.format("Campo %s não foi definido em PreferencesConfig", key));
        return type;
    }

    protected PreferenceField findField(String key) {
        PreferenceField field = null;
        for (PreferenceField f : getConfig().getFields()) {
            if (f.getName().equalsIgnoreCase(key)) {
                field = f;
                break;
            }
        }
        if (field == null)
            throw new TaskFailure("Campo " + key + " não foi definido em PreferencesConfig");
        return field;
    }

    public PreferenceManager put(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();

        // Logged before the type lookup, so an undeclared key is still logged in debug mode; a
        // null value fails here with NullPointerException before anything is written.
        log(String.format("Definiu %s=%s", key, value.toString()));

        FieldType type = findType(key);

        boolean assigned = false;

        // Parsing happens before apply, so "4.2" for an INTEGER field throws NumberFormatException
        // and the edit is never applied. Boolean.parseBoolean never throws: anything but "true",
        // in any case, stores false. The key is stored with the caller's spelling, although the
        // field lookup ignores case.
        if (type == FieldType.BOOLEAN) {
            editor.putBoolean(key, Boolean.parseBoolean(value.toString()));
            assigned = true;
        }
        if (type == FieldType.FLOAT) {
            editor.putFloat(key, Float.parseFloat(value.toString()));
            assigned = true;
        }
        if (type == FieldType.INTEGER) {
            editor.putInt(key, Integer.parseInt(value.toString()));
            assigned = true;
        }
        if (type == FieldType.LONG) {
            editor.putLong(key, Long.parseLong(value.toString()));
            assigned = true;
        }
        if (type == FieldType.STRING) {
            editor.putString(key, value.toString());
            assigned = true;
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();

        // Reached only for a declared type other than the five handled here, and the empty edit
        // has already been applied by then.
        if (!assigned)
            throw new TaskFailure(String.format("Campo %s possui um tipo inválido ou não definido em PreferencesConfig", key));

        return this;
    }

    public PreferenceValue get(String key) {
        PreferenceValue value = new PreferenceValue(this, key);

        // The value is read here only in debug mode; otherwise nothing is read until the caller
        // asks the returned object.
        if (getConfig().isDebug())
            log(String.format("Recuperou %s=%s", key, value.getValue()));

        return value;
    }

    protected void log(String message) {
        if (getConfig().isDebug())
            Log.d("core.preferences", message);
    }

}
