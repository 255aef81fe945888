/*
 * Runs a piece of work on an AsyncTask and reports back through optional callbacks. A caller sets
 * the pre-execute, work, result and cancel callbacks, then calls execute(), which resets the run
 * state, fires the pre-execute callback on the calling thread and starts a fresh Worker. The
 * Worker runs the work callback in the background with a TaskHandle and stores any Exception or
 * OutOfMemoryError as the error. Back on the UI thread it either reports completion with a
 * CompletionInfo or, if cancelled, calls the cancel callback with a ViewHolder.
 */
package core;

import android.os.AsyncTask;

import core.ui.adapter.ViewState;

public class BackgroundTask
{
    private Worker task;

    /**
     * A new task runs on the thread pool by default and starts with an empty ViewState as its
     * view.
     */
    public BackgroundTask() { super(); setCancelled(false); setWorking(false); setFinished(false); setView(new ViewState()); setAsync(true); }

    public BackgroundTask execute()
    {
        // Clearing the error and completion view stops a re-executed task from reporting the
        // previous run's result.
        setCancelled(false);
        setFinished(false);
        setWorking(false);
        setError(null);
        setCompletionView(null);

        // An AsyncTask instance can be executed only once, so each call builds a new Worker.
        setTask(new Worker());

        notifyPreExecute();

        // With async set, the work runs on the shared thread pool so several tasks can run in
        // parallel; otherwise execute() uses the platform's default executor.
        if (isAsync())
            getTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        else
            getTask().execute(this);

        return this;
    }

    // work //

    public static interface WorkCallback
    {
        /**
         * Called on the background thread; the handle lets the work set the view that the
         * completion report carries.
         */
        void onWork(Object handler, TaskHandle task);
    }

    protected WorkCallback getWorkCallback() { return this.workCallback; }
    public BackgroundTask setWorkCallback(WorkCallback workCallback) { this.workCallback = workCallback; return this; }
    private WorkCallback workCallback;
    // result //

    public static interface CompletionCallback
    {
        /**
         * Called on the UI thread after the work ends without cancel; result.getView() is the view
         * the work set through TaskHandle.setView, or null if it set none.
         */
        void onComplete(Object handler, CompletionInfo result);
    }

    protected CompletionCallback getResultCallback() { return this.resultCallback; }
    public BackgroundTask setResultCallback(CompletionCallback resultCallback) { this.resultCallback = resultCallback; return this; }
    private CompletionCallback resultCallback;

    // cancelled //

    public static interface CancelCallback
    {
        /**
         * Called on the UI thread when the Worker is cancelled, with the task's own view.
         */
        void onCancel(Object handler, ViewHolder ui);
    }

    protected CancelCallback getCancelCallback() { return this.cancelCallback; }
    public BackgroundTask setCancelCallback(CancelCallback cancelCallback) { this.cancelCallback = cancelCallback; return this; }
    private CancelCallback cancelCallback;

    // completion info //

    public class CompletionInfo
    {
        /**
         * notifyCompletion passes the completion view as view and the task's own view as
         * completionView.
         */
        protected CompletionInfo(ViewState view, Exception error, ViewState completionView) { super(); setView(view); setError(error); setCompletionView(completionView); }

        public ViewState getView() { return this.view; }
        private void setView(ViewState view) { this.view = view; }
        private ViewState view;

        public Exception getError() { return this.error; }
        private void setError(Exception error) { this.error = error; }
        private Exception error;

        public boolean hasError() { return (getError() != null); }

        private void setCompletionView(ViewState completionView) { this.completionView = completionView; }
        private ViewState completionView;
    }

    // cancelled //

    private boolean isCancelled() { return cancelled; }
    private void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    private boolean cancelled;

    private ViewState getCompletionView() { return completionView; }
    /**
     * Set by the work through TaskHandle.setView and cleared at each execute.
     */
    protected BackgroundTask setCompletionView(ViewState completionView) { this.completionView = completionView; return this; }
    private ViewState completionView;

    protected Exception getError() { return error; }
    private BackgroundTask setError(Exception error) { this.error = error; return this; }
    private Exception error;

    private Worker getTask() { return task; }
    private void setTask(Worker task) { this.task = task; }

    /**
     * Sets the cancelled flag before cancelling the worker so a result that still arrives is not
     * reported as completion; a null task before execute is caught here.
     */
    public BackgroundTask cancel() { setCancelled(true); try { getTask().cancel(true); } catch (Exception ex) { ex.printStackTrace(); } return this; }

    class Worker extends AsyncTask<BackgroundTask, Void, BackgroundTask>
    {
        @Override
        protected BackgroundTask doInBackground(BackgroundTask[] params)
        {
            return work(params);
        }

        @Override
        protected void onProgressUpdate(Void[] values) { handleProgress(values); }

        @Override
        protected void onPostExecute(BackgroundTask task) { handleResult(task); }

        /**
         * The platform passes null when the task was cancelled before its work started, so the
         * owner is this worker's own task.
         */
        @Override
        protected void onCancelled(BackgroundTask errorTask) { handleCancelled(BackgroundTask.this); }

        protected BackgroundTask work(BackgroundTask... params)
        {
            // params[0] is the BackgroundTask that execute() handed to the executor, that is, this
            // Worker's outer task.
            owner = params[0];
            owner.setWorking(true);

            try
            {
                owner.runWork();
            }
            catch (Exception ex)
            {
                // Errors are stored rather than thrown so they reach the result callback through
                // CompletionInfo.hasError(); an Error other than OutOfMemoryError is not caught.
                owner.setError(ex);
            }
            catch (OutOfMemoryError oome)
            {
                // The OutOfMemoryError is wrapped in a TaskFailure that keeps its message and
                // stack trace, because the error field holds only Exceptions.
                owner.setError(new TaskFailure(oome.getMessage(), oome.getStackTrace()));
            }

            // return this work task to onPostExecute() ...
            return owner;
        }

        private BackgroundTask owner;

        /**
         * Runs on the UI thread for each progress update and forwards it to the progress callback
         * with a TaskRef.
         */
        protected void handleProgress(Void[] value)
        {
            super.onProgressUpdate(new Void[0]);
            owner.notifyProgress();
        }

        protected void handleResult(BackgroundTask task)
        {
            // Working ends and finished is set even when cancel suppresses the completion report.
            task.setWorking(false);
            task.setFinished(true);

            // Completion is reported only if cancel was not called.
            if (! task.isCancelled())
                task.notifyCompletion();
        }

        protected void handleCancelled(BackgroundTask task)
        {
            // A cancelled run leaves finished false, unlike a completed one.
            task.setWorking(false);
            task.setFinished(false);

            task.notifyCancel();
        }

    }

    // task handle
    public class TaskHandle
    {
        protected TaskHandle(BackgroundTask owner)
        {
            setOwner(owner);
        }

        private BackgroundTask getOwner() { return owner; }
        private void setOwner(BackgroundTask owner) { this.owner = owner; }
        private BackgroundTask owner;

        /**
         * The view set here becomes CompletionInfo.getView() in the result callback, while getView
         * reads the task's own view.
         */
        public TaskHandle setView(ViewState view) { getOwner().setCompletionView(view); return this; }
        public ViewState getView() { return getOwner().getView(); }
    }

    // task ref
    public class TaskRef
    {
        protected TaskRef(BackgroundTask owner) { setOwner(owner); }
        private BackgroundTask owner;
        private void setOwner(BackgroundTask owner) { this.owner = owner; }
    }

    // progress
    public static interface ProgressCallback
    {
        void onProgress(Object handler, TaskRef ref);
    }

    public ProgressCallback getProgressCallback() { return progressCallback; }
    private ProgressCallback progressCallback;

    // pre execute

    public class ViewHolder
    {
        protected ViewHolder(ViewState view) { super(); setView(view); }
        private ViewState view;
        private void setView(ViewState view) { this.view = view; }
    }

    public static interface PreExecuteCallback
    {
        void onPreExecute(Object handler, ViewHolder ui);
    }

    private PreExecuteCallback getPreCallback() { return preCallback; }
    public BackgroundTask setPreCallback(PreExecuteCallback precall) { this.preCallback = precall; return this; }
    private PreExecuteCallback preCallback;

    /**
     * Each callback is optional and a missing one is skipped. runWork runs on the background
     * thread, notifyPreExecute on the thread calling execute, and the rest on the UI thread.
     */
    private void runWork() { if (getWorkCallback() != null) getWorkCallback().onWork(this, new TaskHandle(this)); }
    private void notifyProgress() { if (getProgressCallback() != null) getProgressCallback().onProgress(this, new TaskRef(this)); }
    private void notifyPreExecute() { if (getPreCallback() != null) getPreCallback().onPreExecute(this, new ViewHolder(getView())); }
    private void notifyCompletion()  { if (getResultCallback() != null) getResultCallback().onComplete(this, new CompletionInfo(getCompletionView(), getError(), getView())); }
    private void notifyCancel() { if (getCancelCallback() != null) getCancelCallback().onCancel(this, new ViewHolder(getView())); }

    // working
    private void setWorking(boolean working) { this.working = working; }
    private boolean working;

    // finished
    private void setFinished(boolean finished) { this.finished = finished; }
    private boolean finished;

    // view
    private ViewState getView() { return view; }
    /**
     * This view goes to the pre-execute and cancel callbacks and is read through
     * TaskHandle.getView.
     */
    public BackgroundTask setView(ViewState view) { this.view = view; return this; }
    private ViewState view;

    private boolean isAsync() { return async; }
    /**
     * Read at each execute, so it can change between runs.
     */
    public BackgroundTask setAsync(boolean doAsync) { this.async = doAsync; return this; }
    private boolean async;

}
