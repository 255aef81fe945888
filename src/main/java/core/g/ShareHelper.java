/*
 * Builds and starts Android share intents through a fluent API. Plain text goes through an
 * ACTION_SEND chooser; an image is a JPEG screenshot of a chosen view, written to a folder under
 * the public Pictures directory and shared as a file Uri. Callers set title, text, subject, view
 * and listeners with the with methods, then call shareText, shareImage or shareApp; runAround lets
 * the user choose text or image from a dialog. The image path relies on prepareStorage setting the
 * directory before the delayed capture reads it, and on the finished and failed flags shared by
 * finish, runAround and the posted tasks.
 */
package core.g;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import core.AppContext;
import core.ui.Notifier;
import core.ui.ViewFinder;
import core.TaskFailure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareHelper {

    /**
     * Every screenshot overwrites the same file in the same folder, so only the latest capture is
     * kept.
     */
    private final String folderName = "garvinor_screenshot";
    private final String imageFileName = "screenshot.jpg";
    private final String shareTitle = "Compartilhar";
    /**
     * Completed with the package name in shareApp.
     */
    private final String storeLink = "https://play.google.com/store/apps/details?id=";

    private ErrorListener errorListener;
    private SuccessListener successListener;
    private View view;
    private File directory;
    private String title;
    private String subject;
    private String text;
    private boolean finished;
    private boolean failed;

    public interface ErrorListener {
        void onError(Object sender, ErrorResult e);
    }

    public interface SuccessListener {
        void onSuccess(Object sender, SuccessResult e);
    }

    /**
     * Draws the view at its current size into a new bitmap. A view not yet laid out has zero width
     * or height, which createBitmap rejects; inside shareImage that marks the share failed.
     */
    private Bitmap captureView() {
        View v = getView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Without the storage permission it only shows a message and returns, with no listener called.
     * With it, success is reported before the screenshot is written, and the error listener fires
     * 500 ms later only when the capture, the write or the chooser failed.
     */
    public ShareHelper shareImage() {
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new Notifier()
                    .show("Necessária permissão android.permission.WRITE_EXTERNAL_STORAGE. Libere manualmente a permissão de acesso à memória");
        } else {
            // Title and view are checked only after permission is granted, so without it a missing
            // title does not throw.
            if (getTitle() == null) throw new TaskFailure("title não definido");
            if (getView() == null) throw new TaskFailure("view não defindia");

            // If creating the folder or the .nomedia file fails, TaskFailure reaches the caller
            // here, before any listener runs.
            prepareStorage();
            notifySuccess();
            // Reset on each call, so an earlier share's failure does not trigger this share's
            // error listener.
            failed = false;

            // The 250 ms delay lets the UI settle before the view is drawn. The capture and the
            // chooser run later on the thread's Looper, so exceptions thrown there do not reach
            // this caller: they mark the share failed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveScreenshot();

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getDirectory(), imageFileName)));
                        AppContext.context.startActivity(Intent.createChooser(intent, getTitle()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }, 250);

            // Both runnables go to the same Looper, and this one is due 250 ms after the share
            // task, so the flag is read after the share attempt has run. new Handler() needs the
            // calling thread to have a Looper, as the UI thread does.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Called only when the share failed.
                    if (failed) notifyError();
                }
            }, 500);
        }
        return this;
    }

    /**
     * Unlike shareImage, this needs no storage permission.
     */
    public ShareHelper shareText() {
        if (getTitle() == null) throw new TaskFailure("title não definido");
        if (getText() == null) throw new TaskFailure("text não definido");

        notifySuccess();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getText());
        // The subject extra is added only when a subject was set.
        if (getSubject() != null)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        sendIntent.setType("text/plain");
        // The chooser is started through the application-wide context; from a non-activity context
        // Android requires FLAG_ACTIVITY_NEW_TASK. The error listener is invoked only when it
        // cannot be started.
        try {
            AppContext.context.startActivity(Intent.createChooser(sendIntent, getTitle()));
        } catch (Exception e) {
            e.printStackTrace();
            notifyError();
        }

        return this;
    }

    /**
     * Offers to share as text or as an image of the screen. Text runs textTask, which shares
     * through shareWithTitle. Image runs imageTask, which may set listeners and call finish, then
     * shares the screenshot, once either way.
     */
    public ShareHelper runAround(final Runnable textTask, final Runnable imageTask) {
        // Clears listeners left over from earlier shares; for the image choice, imageTask may set
        // new ones before finish shares.
        withListeners(null, null);
        new AlertDialog.Builder(AppContext.context)
                .setTitle(shareTitle)
                .setItems(new String[]{"Texto", "Imagem"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first dialog item, text; any other index is the image
                        // item.
                        if (which == 0) {
                            textTask.run();
                        } else {
                            // Resetting the flag lets finish share exactly once for this choice,
                            // whether or not imageTask already called it.
                            finished = false;
                            // Targets the activity's content view, so AppContext.context must be
                            // an android.app.Activity; imageTask may still replace the title or
                            // the view.
                            withTitle(shareTitle).withView(((android.app.Activity) AppContext.context).findViewById(android.R.id.content));
                            imageTask.run();
                            finish();
                        }
                    }
                })
                .show();
        return this;
    }

    /**
     * Resolves the title from a string resource and then shares the text.
     */
    public ShareHelper shareWithTitle(String text, int titleRes) {
        return withText(text).withTitleRes(titleRes).shareText();
    }

    /**
     * Shares the screenshot, unless this share has done so already.
     */
    public ShareHelper finish() {
        if (!finished) {
            finished = true;
            shareImage();
        }
        return this;
    }

    /**
     * Sends this app's store link.
     */
    public ShareHelper shareApp() {
        // Listeners are cleared first, so none left over from earlier shares fire for this one.
        return withListeners(null, null).withTitle(shareTitle).withText(storeLink + AppContext.context.getPackageName()).shareText();
    }

    private void prepareStorage() {
        setDirectory(ensurePictureFolder());
        createNoMediaFile();
    }

    /**
     * Compresses to JPEG at quality 90 in memory before writing, and turns any write failure into
     * TaskFailure, which the posted task in shareImage catches.
     */
    private void saveScreenshot() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        captureView().compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        FileOutputStream fo = null;
        File f = new File(getDirectory(), imageFileName);
        try {
            fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
        } catch (Exception e) {
            throw new TaskFailure();
        } finally {
            try {
                if (fo != null) fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result of mkdirs is not used; existence is checked again instead, which also accepts a
     * folder created at the same moment elsewhere.
     */
    private File ensurePictureFolder() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        if (!file.exists()) file.mkdirs();
        if (!file.exists()) throw new TaskFailure("Sem permissão para criar diretório");
        return file;
    }

    private void createNoMediaFile() {
        // An empty .nomedia file tells Android media scanners to skip the folder, which keeps the
        // screenshots out of the gallery.
        File noMedia = new File(getDirectory(), ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                throw new TaskFailure();
            }
        }
    }

    private View getView() {
        return view;
    }

    public ShareHelper withView(View v) {
        view = v;
        return this;
    }

    public ShareHelper withListeners(SuccessListener onSuccess, ErrorListener onError) {
        setSuccessListener(onSuccess);
        setErrorListener(onError);
        return this;
    }

    private File getDirectory() {
        return directory;
    }

    private void setDirectory(File directory) {
        this.directory = directory;
    }

    private String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public ShareHelper withTitle(String title) {
        setTitle(title);
        return this;
    }

    public ShareHelper withTitleRes(int titleRes) {
        return withTitle(AppContext.context.getString(titleRes));
    }

    /**
     * checkCallingOrSelfPermission also counts a permission held by the calling process.
     */
    private boolean hasPermission(final String permission) {
        return AppContext.context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private String getSubject() {
        return subject;
    }

    private void setSubject(String s) {
        subject = s;
    }

    public ShareHelper withSubject(String v) {
        setSubject(v);
        return this;
    }

    private String getText() {
        return text;
    }

    private void setText(String t) {
        text = t;
    }

    public ShareHelper withText(String v) {
        setText(v);
        return this;
    }

    /**
     * The listener is optional, and each notification builds a fresh result object.
     */
    private void notifySuccess() {
        if (getSuccessListener() != null)
            getSuccessListener().onSuccess(this, new SuccessResult(this));
    }

    private void notifyError() {
        if (getErrorListener() != null)
            getErrorListener().onError(this, new ErrorResult(this));
    }

    public ShareHelper() {
    }

    private SuccessListener getSuccessListener() {
        return successListener;
    }

    private ShareHelper setSuccessListener(SuccessListener s) {
        successListener = s;
        return this;
    }

    private ErrorListener getErrorListener() {
        return errorListener;
    }

    private ShareHelper setErrorListener(ErrorListener e) {
        errorListener = e;
        return this;
    }

    /**
     * Passed to success listeners; as an inner class it is tied to the helper that created it.
     */
    public class SuccessResult {

        private ShareHelper helper;
        public ViewFinder finder;

        public SuccessResult(ShareHelper s) {
            setHelper(s);

            finder = new ViewFinder();

            // The finder is rooted at the shared view only when one was set; otherwise
            // it stays unrooted.
            if (getView() != null)
                finder.withRoot(getView()).setKeepRoot(true);
        }

        public ShareHelper getHelper() {
            return helper;
        }

        private void setHelper(ShareHelper h) {
            this.helper = h;
        }

        /**
         * Delegates to the helper, so it returns the helper's current view rather than the view at
         * construction.
         */
        public View getView() {
            return getHelper().getView();
        }
    }

    /**
     * Passed to error listeners, with the same finder rooting as SuccessResult.
     */
    public class ErrorResult {

        private ShareHelper helper;
        public ViewFinder finder;

        public ErrorResult(ShareHelper helper) {
            setHelper(helper);

            finder = new ViewFinder();

            if (getView() != null)
                finder.withRoot(getView()).setKeepRoot(true);
        }

        public ShareHelper getHelper() {
            return helper;
        }

        private void setHelper(ShareHelper helper) {
            this.helper = helper;
        }

        public View getView() {
            return getHelper().getView();
        }
    }
}
