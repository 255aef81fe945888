/*
 * Returns the app's private files and cache folders through AppContext.context, which must be set
 * first.
 */
package core.storage;

import java.io.File;

import core.AppContext;

/**
 * The app's own folders.
 */
public class FileStorage
{
    public static File getDirectory() { return AppContext.context.getFilesDir(); }

    public static File getCacheDirectory() { return AppContext.context.getCacheDir(); }
}
