package core.ui;

import android.widget.Toast;

import core.AppContext;

/**
 * Shows a short message over the screen.
 */
public class Notifier
{
    /**
     * Both overloads use the long duration.
     */
    public void show(String message) { Toast.makeText(AppContext.context, message, Toast.LENGTH_LONG).show(); }

    public void show(int messageId) { show(AppContext.context.getString(messageId)); }
}
