/*
 * Sets the action bar's title and up arrow directly on the given activity and returns itself so
 * calls chain; it holds nothing but that activity.
 */
package core.ui;

import android.app.Activity;

/**
 * The action bar's title and home button of the screen shown.
 */
public class Toolbar
{
    private final Activity activity;

    public Toolbar(Activity activity) { this.activity = activity; }

    public Toolbar setDisplayHome(boolean shown)
    {
        activity.getActionBar().setDisplayHomeAsUpEnabled(shown);
        return this;
    }

    public Toolbar setTitle(CharSequence title)
    {
        activity.setTitle(title);
        return this;
    }

    public Toolbar setTitle(int titleId)
    {
        activity.setTitle(titleId);
        return this;
    }
}
