/*
 * Gives each screen access to the one activity the app context holds: its layout, action bar,
 * menu, back key, resources, preferences, messages, dialogs, notifications and keyboard. Most
 * getters build a new helper on each call, while the share helper, the progress indicator and the
 * view finder last as long as this object. The menu and back handler belong to the activity, so a
 * screen's settings stay in place until the next screen changes them.
 */
package core.ui;

import android.content.res.Resources;

import core.AppContext;
import core.f.PreferenceManager;
import core.g.ShareHelper;
import core.ui.dialog.ConfirmDialog;
import core.ui.menu.MenuBuilder;

/**
 * Holds the screens of an app and gives them the activity's parts: layout, action bar, back key,
 * messages, dialogs, preferences and sharing.
 */
public abstract class BaseFragment
{
    /**
     * Work handed on to another part, such as a share.
     */
    public static interface Task extends Runnable
    {
    }

    protected ViewFinder viewFinder = new ViewFinder();

    private final ShareHelper shareHelper = new ShareHelper();
    /**
     * Kept in a field so that hide reaches the dialog show opened; a new Progress on each call
     * could not dismiss it.
     */
    private final Progress progress = new Progress();

    protected void setLayout(int layoutId) { getHostActivity().setContentView(layoutId); }

    protected Toolbar getToolbar() { return new Toolbar(getHostActivity()); }

    protected MenuBuilder getActionMenu() { return getMainActivity().getMenuBuilder(); }

    protected void setBackHandler(BackHandler.Callback callback) { getMainActivity().setBackHandler(callback); }

    protected Resources getAppResources() { return getHostActivity().getResources(); }

    protected PreferenceManager getPreferences() { return PreferenceManager.getDefaultInstance(); }

    protected Notifier getNotifier() { return new Notifier(); }

    protected ShareHelper getShareHelper() { return shareHelper; }

    /**
     * Looked up on every call, so screens reach whichever activity the app context holds at that
     * moment.
     */
    protected Activity getMainActivity() { return AppContext.getInstance().getActivity(); }

    protected android.app.Activity getHostActivity() { return getMainActivity(); }

    protected ConfirmDialog getDialogBuilder() { return new ConfirmDialog(); }

    protected Progress getProgress() { return progress; }

    protected ScreenBuilder getScreenBuilder() { return new ScreenBuilder(getHostActivity()); }

    protected NotificationBuilder getNotificationBuilder() { return new NotificationBuilder(); }
}
