package core.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import core.AppContext;
import core.BackgroundTask;

/**
 * A wait indicator over the screen. Shown for a task, it can be cancelled, which cancels the task.
 */
public class Progress
{
    private ProgressDialog dialog;
    private BackgroundTask task;

    public Progress showFor(BackgroundTask task) { this.task = task; return this; }

    public Progress show()
    {
        // Captured now, because hide clears task before a later cancel could read it.
        final BackgroundTask shownFor = task;

        // User cancel is enabled only when a task was given, so the listener has a task to cancel.
        dialog = ProgressDialog.show(AppContext.context, null, "Aguarde...", true, shownFor != null, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d) { shownFor.cancel(); }
        });
        return this;
    }

    public Progress hide()
    {
        if (dialog != null) dialog.dismiss();
        dialog = null;
        // Cleared so the next show without showFor is not cancelable.
        task = null;
        return this;
    }
}
