package app.media2;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The content URI another app (a camera, a mail app) is given for one of the app's files: served
 * by the app's FileProvider, under the authority "{package}.fileprovider", for the folders that
 * res/xml/file_paths.xml names.
 */
public final class FileUriHelper {

    private FileUriHelper() {
    }

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
