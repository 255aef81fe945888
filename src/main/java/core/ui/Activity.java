/*
 * Runs the app's screens inside one Android activity that owns a menu builder, a home-button state
 * and a navigator, each built with this activity. Before the action bar menu is drawn, the menu
 * builder sets each item's visibility. A tapped item goes first to the home button when that is
 * set to BACK, then to the menu builder's listeners, then to the platform. The back key goes to
 * the handler the shown screen set, or to the platform when none is set.
 */
package core.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import core.ui.menu.MenuBuilder;

/**
 * The activity the core's screens are shown in: its menu, navigation, back key and routes.
 */
public abstract class Activity extends android.app.Activity implements Navigator.RouteListener
{
    private final MenuBuilder menuBuilder = new MenuBuilder(this);
    private final NavigationButton navigation = new NavigationButton();
    /**
     * The navigator reports routes to this activity, which is its listener, and finishes this
     * activity once its history is empty.
     */
    private final Navigator navigator = new Navigator(this);
    private BackHandler.Callback backHandler;

    public MenuBuilder getMenuBuilder() { return menuBuilder; }

    public NavigationButton getNavigation() { return navigation; }

    public Navigator getNavigator() { return navigator; }

    /**
     * With no handler, back leaves the app.
     */
    public void setBackHandler(BackHandler.Callback backHandler) { this.backHandler = backHandler; }

    /**
     * Opens this app's page in the store.
     */
    public void rateApp()
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        getMenuBuilder().apply(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home acts as back only when the button type is BACK; otherwise the tap falls through to
        // the menu listeners.
        if (item.getItemId() == android.R.id.home && getNavigation().getType() == NavigationButton.Type.BACK)
        {
            onBackPressed();
            return true;
        }

        return getMenuBuilder().dispatch(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (backHandler == null)
            super.onBackPressed();
        else
            backHandler.onBack(this);
    }
}
