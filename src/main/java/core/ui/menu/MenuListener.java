/*
 * Receives a tapped action bar item along with the activity that dispatched it.
 */
package core.ui.menu;

import android.view.MenuItem;

public interface MenuListener
{
    void onMenuItem(Object sender, MenuItem menuItem);
}
