/*
 * Copies the content behind a Uri into a cache file so it can be used as an ordinary File.
 */
package com.belvabex.jtzmanager2024.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Copies picked content into the cache folder, under the Uri's last path segment.
     */
    public static File getFile(Context context, Uri uri) {
        File file = new File(context.getCacheDir(), uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            // On an IOException the error is only logged and the file is still returned, possibly
            // empty or partial.
            Log.e("FileUtils", "getFile error", ex);
        }
        return file;
    }
}
