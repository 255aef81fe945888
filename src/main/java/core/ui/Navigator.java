package core.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Goes to named routes and keeps the ones it went to, so back can return to the one before.
 */
public class Navigator
{
    public static interface RouteListener
    {
        void onRoute(String route, Object arg);
    }

    private final RouteListener listener;
    /**
     * Each entry is {route, arg}; the last one is the route shown.
     */
    private final List<Object[]> history = new ArrayList<Object[]>();

    public Navigator(RouteListener listener) { this.listener = listener; }

    public void go(String route) { go(route, null); }

    public void go(String route, Object arg)
    {
        history.add(new Object[]{route, arg});
        reload();
    }

    /**
     * Shows the current route again with the same argument.
     */
    public void reload()
    {
        // Throws on an empty history, so go must come before reload or back.
        Object[] current = history.get(history.size() - 1);
        listener.onRoute((String)current[0], current[1]);
    }

    /**
     * Returns to the route shown before the current one; with none, the activity finishes.
     */
    public void back()
    {
        // Popping the only entry leaves nothing to show, so the activity finishes.
        history.remove(history.size() - 1);

        if (history.isEmpty())
            ((android.app.Activity)listener).finish();
        else
            reload();
    }
}
