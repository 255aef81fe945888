/*
 * Asks the input method service to show the soft keyboard for whichever view of the given activity
 * has focus when render runs.
 */
package core.ui;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Finishes drawing a form: its focused field gets the keyboard.
 */
public class ScreenBuilder
{
    private final Activity activity;

    public ScreenBuilder(Activity activity) { this.activity = activity; }

    public void render()
    {
        InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }
}
