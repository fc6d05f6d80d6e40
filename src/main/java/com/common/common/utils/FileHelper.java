/*
 * Gives a file's file-scheme Uri, built by Uri.fromFile from its path, and the absolute path of
 * the context's internal files directory.
 */
package com.common.common.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * The app's own folder and file addresses.
 */
public class FileHelper {
    public static Uri getFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    public static String getAppDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
