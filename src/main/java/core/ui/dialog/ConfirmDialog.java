/*
 * Builds an alert on the app context whose no button just closes it and whose yes button calls the
 * listener with this object, the dialog and the button pressed.
 */
package core.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import core.AppContext;

/**
 * Asks a yes or no question; the listener runs on yes.
 */
public class ConfirmDialog
{
    public static interface ConfirmListener
    {
        void onConfirm(Object sender, DialogInterface dialog, int selected);
    }

    private final AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.context).setNegativeButton(android.R.string.no, null);

    public ConfirmDialog setMessage(int messageId) { builder.setMessage(messageId); return this; }

    /**
     * Without this call the dialog has no yes button; calling it again replaces the listener.
     */
    public ConfirmDialog onConfirm(final ConfirmListener listener)
    {
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) { listener.onConfirm(ConfirmDialog.this, dialog, which); }
        });
        return this;
    }

    public ConfirmDialog show() { builder.show(); return this; }
}
