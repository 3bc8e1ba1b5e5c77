package app.media2;

import android.net.Uri;

import java.net.URL;

public class UrlConverter {

    /**
     * Convert a {@link java.net.URL} into a {@link android.net.Uri}.
     *
     * @see android.net.Uri#parse(java.lang.String)
     */
    public static Uri toUri(URL url) {
        // A null URL yields null rather than failing on toString.
        if (url == null) {
            return null;
        }
        return Uri.parse(url.toString());
    }
}
