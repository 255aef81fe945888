package core.ui;

/**
 * What the back key, or the action bar's back button, does on the screen shown.
 */
public interface BackHandler
{
    public static interface Callback
    {
        /**
         * The sender is the activity whose back key or home button fired.
         */
        void onBack(Object sender);
    }
}
