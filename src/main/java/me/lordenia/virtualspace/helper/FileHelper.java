package me.lordenia.virtualspace.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    // A file: uri gives its own path; the stream of a content: uri is copied into the app's cache
    // under its display name, and the copy's path is given.
    public static String getRealPathFromURI(String uriString, Context context) {
        Uri uri = Uri.parse(uriString);
        // Anything not content: returns its path as is; for a uri without a path that is null.
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The last path segment serves as the name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        // Copies with the same display name overwrite each other in the cache.
        File copy = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copy.getAbsolutePath();
    }
}
