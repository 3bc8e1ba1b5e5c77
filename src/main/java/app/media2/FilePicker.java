/*
 * Builds ACTION_OPEN_DOCUMENT intents that let the user pick local images or videos, launches them
 * from a fragment, and maps a returned Uri back to a filesystem path. The picker methods share one
 * intent recipe: a MIME wildcard, the openable category so only streamable documents are offered,
 * local-only content, and a multi-select flag. The caller's request code comes back to the
 * fragment's onActivityResult, where getFilePath can turn each Uri into a path.
 */
package app.media2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.res.R;

import com.belrazo.util.Log;

public class FilePicker {
    private static final String TAG = "a0";

    /**
     * Resolves a path in one of two ways: a file-scheme Uri yields its own path, and any other Uri
     * is queried through the content resolver for the DATA column of its first row. Null comes
     * back for a null Uri, a null cursor, an empty result or a provider without that column.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            // a local file's Uri (as the web note editor returns the saved note) is its path
            return uri.getPath();
        }

        String[] projection = { MediaStore.Files.FileColumns.DATA };
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                projection, null, null, null);
        Log.d(TAG, "file path=" + uri.toString());
        if (cursor == null) {
            Log.e(TAG, "Cursor is null at file path " + uri);
            return null;
        }
        // The finally block closes the cursor even if reading the row throws.
        try {
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the provider does not expose DATA, so the check
                // keeps getString from being called with a bad index.
                int column = cursor.getColumnIndex(projection[0]);
                if (column >= 0) {
                    path = cursor.getString(column);
                }
            }
        } finally {
            cursor.close();
        }
        return path;
    }

    /**
     * Builds the same intent as startImagePicker but returns it unlaunched, so a caller can start
     * it itself.
     */
    public static Intent createImagePickIntent(boolean multiSelection) {
        final Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelection);
        return pick;
    }

    public static void startImagePicker(Fragment fragment, int requestCode, boolean multiSelection) {
        try {
            final Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelection);
            fragment.startActivityForResult(pick, requestCode);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            Toast.makeText(fragment.getContext(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static void startVideoPicker(Fragment fragment, int requestCode, boolean multiSelection) {
        // Unlike startImagePicker, this method ignores a null fragment instead of failing on
        // startActivityForResult.
        if (fragment == null) {
            return;
        }
        try {
            final Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.setType("video/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelection);
            fragment.startActivityForResult(pick, requestCode);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            Toast.makeText(fragment.getContext(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static void saveBitmapToAlbum(Context context, Bitmap bitmap, String fileName) {
        throw new UnsupportedOperationException("<Save to Album> not supported!");
    }

    public static void saveFileToAlbum(Context context, String filePath) {
        throw new UnsupportedOperationException("<Save to Album> not supported!");
    }
}
