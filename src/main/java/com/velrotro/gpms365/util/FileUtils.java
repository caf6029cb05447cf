/*
 * File helpers for getting images: one creates the file a camera writes into, the other maps a
 * picked content URI back to a file path.
 */
package com.velrotro.gpms365.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /** A new, empty, time-stamped .jpg file in the pictures folder. */
    public static File createImageFile() throws IOException {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("cannot create " + storageDir);
        }
        // Timestamp to the second. createTempFile inserts random digits, so two calls in the same
        // second still get distinct names, shaped like JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        // The file is created empty on disk now, so it exists before the camera writes into it.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /** The file behind the intent's content URI, as the content resolver names it. */
    public static File getFilePathFromContentUri(Context context, Intent intent) {
        Uri uri = intent.getData();
        // Asks only for the DATA column, the file path the provider records for the item.
        String[] projection = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor and skips the close when the query returned null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            }
        }
        return new File(uri.getPath());
    }
}
