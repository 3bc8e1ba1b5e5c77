package com.belrazo.mepsdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import app.interactor.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies shared content into the app's cache, so that it stays readable after the sharing app's
 * grant ends.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Copies each uri into a file of the cache and returns the files' uris, in order; a uri that
     * cannot be read is left out.
     */
    public static List<Uri> copyUris(List<?> uris) {
        Context context = AppContext.getAppContext();
        ArrayList<Uri> result = new ArrayList<>();
        if (uris == null) {
            return result;
        }
        File dir = new File(context.getCacheDir(), "shared");
        dir.mkdirs();
        ContentResolver resolver = context.getContentResolver();
        for (Object item : uris) {
            Uri uri = (Uri) item;
            File file = new File(dir, System.nanoTime() + "_" + displayName(resolver, uri));
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                if (in == null) {
                    continue;
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                result.add(Uri.fromFile(file));
            } catch (IOException e) {
                file.delete();
            }
        }
        return result;
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // not a content uri that answers queries: the last path segment names it
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        return TextUtils.isEmpty(name) ? "file" : new File(name).getName();
    }
}
