/*
 * Provides two file helpers. One reads a whole file into memory; the other copies an Android raw
 * resource to a destination path, replacing any existing file there.
 */
package core.g;

import core.AppContext;
import core.TaskFailure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileUtils {

    public static byte[] readBytes(File file) {
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            try {
                long longlength = f.length();
                // The narrowing cast detects sizes too large for a byte array: a 3 GB length
                // changes when cast to int and is rejected.
                int length = (int) longlength;
                if (length != longlength)
                    throw new IOException("File size >= 2 GB");
                byte[] data = new byte[length];
                f.readFully(data);
                return data;
            } finally {
                f.close();
            }
        } catch (Exception e) {
            // Every failure, including a missing file, is rethrown as TaskFailure carrying the
            // original message and stack trace.
            throw new TaskFailure(e.getMessage(), e.getStackTrace());
        }
    }

    public static boolean saveRawResource(int id, File filenameDest) {
        boolean success = false;
        // Parent directories are created only when the target does not exist yet.
        if (filenameDest.exists())
            filenameDest.delete();
        else
            filenameDest.getParentFile().mkdirs();
        // The stream is opened outside the try, so an unknown resource id throws instead of
        // returning false.
        InputStream ins = AppContext.context.getResources().openRawResource(id);
        try {
            FileOutputStream out = new FileOutputStream(filenameDest);
            try {
                byte[] buff = new byte[1024];
                int read;
                while ((read = ins.read(buff)) > 0)
                    out.write(buff, 0, read);
            } finally {
                out.close();
            }
            // Reached only after the whole stream was copied; any exception during the copy leaves
            // the result false.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

}
