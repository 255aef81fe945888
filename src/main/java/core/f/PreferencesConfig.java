/*
 * Collects the preference fields an app declares, in the order given, with the fixed file name
 * "app", private mode and debug off.
 */
package core.f;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The preference file's name and the keys an app declares.
 */
public class PreferencesConfig
{
    private final List<PreferenceField> fields = new ArrayList<PreferenceField>();

    public PreferencesConfig addFields(PreferenceField... values)
    {
        // Appends, so calling it twice keeps both sets, duplicates included.
        fields.addAll(Arrays.asList(values));
        return this;
    }

    public List<PreferenceField> getFields() { return fields; }

    public String getName() { return "app"; }

    public int getMode() { return Context.MODE_PRIVATE; }

    public boolean isDebug() { return false; }
}
