/*
 * Records, for each item id, whether the action bar shows it and which listener handles it; ids
 * with no entry follow a default. commit asks the activity to rebuild its menu. On that rebuild
 * the activity calls apply, which sets each item from the map or from the default, and taps arrive
 * at dispatch.
 */
package core.ui.menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The action bar's items: which are shown and what each does. A screen begins with all of them
 * shown (beginMenu) or hidden (beginFormMenu), changes some and commits.
 */
public class MenuBuilder
{
    private final Activity activity;
    private final Map<Integer, MenuListener> listeners = new HashMap<Integer, MenuListener>();
    private final Map<Integer, Boolean> visible = new HashMap<Integer, Boolean>();
    private boolean visibleByDefault = true;

    public MenuBuilder(Activity activity) { this.activity = activity; }

    public MenuBuilder beginMenu() { return begin(true); }

    public MenuBuilder beginFormMenu() { return begin(false); }

    private MenuBuilder begin(boolean showAll)
    {
        // Clearing drops the previous screen's visibility choices, but registered listeners stay
        // across screens.
        visible.clear();
        visibleByDefault = showAll;
        return this;
    }

    public MenuBuilder hideItems(int... ids)
    {
        // A later showItem for the same id overrides this, because the map keeps only the last
        // value.
        for (int id : ids) visible.put(id, false);
        return this;
    }

    public MenuBuilder showItem(int id)
    {
        visible.put(id, true);
        return this;
    }

    public MenuBuilder addItem(int id, MenuListener listener)
    {
        listeners.put(id, listener);
        return this;
    }

    public MenuBuilder commit()
    {
        activity.invalidateOptionsMenu();
        return this;
    }

    public void apply(Menu menu)
    {
        // Example: after beginFormMenu and showItem(a), item a is visible and every other item is
        // hidden; after beginMenu and hideItems(b), only b is hidden.
        for (int i = 0; i != menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            Boolean shown = visible.get(item.getItemId());
            item.setVisible(shown == null ? visibleByDefault : shown);
        }
    }

    /**
     * True when a listener took the item.
     */
    public boolean dispatch(MenuItem item)
    {
        MenuListener listener = listeners.get(item.getItemId());
        if (listener == null) return false;
        listener.onMenuItem(activity, item);
        return true;
    }
}
