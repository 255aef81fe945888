package core;

import android.content.Context;

import core.f.PreferencesConfig;
import core.ui.Activity;
import core.ui.Navigator;

/**
 * What the whole app shares: the context the activity set, the preferences' fields and the
 * repeater's flags.
 */
public class AppContext
{
    /**
     * Set by MainActivity.onCreate. It holds the activity itself, not the application.
     */
    public static Context context;
    public static PreferencesConfig preferencesConfig;
    public static boolean repeatScheduled;
    public static boolean serviceRunning;

    private static final AppContext instance = new AppContext();

    public static AppContext getInstance() { return instance; }

    /**
     * context must be a core.ui.Activity, or the cast throws.
     */
    public Activity getActivity() { return (Activity)context; }

    public static Navigator getNavigator() { return getInstance().getActivity().getNavigator(); }
}
