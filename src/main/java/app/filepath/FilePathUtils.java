/*
 * Turns a content Uri into a file path string by reading the MediaStore DATA column. getPath
 * handles a Uri whose text contains "documents" by taking the part of the document id after the
 * colon and looking it up as an image _ID in external media. Any other Uri is queried directly
 * through getDataColumn.
 */
package app.filepath;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FilePathUtils {


    /**
     * Reads the _data column of the given Uri.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */
    public static String getDataColumn(Context context, Uri uri){
        String[] projection = {MediaStore.Images.Media.DATA};
        // loadInBackground runs the query synchronously on the calling thread.
        CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        String result = null;
        if(cursor != null){
            // Throws if the provider has no DATA column; a cursor with no rows leaves the result
            // null.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                result = cursor.getString(column_index);
            }
            cursor.close();
        }
        return result;
    }


    public static String getPath(Context context, Uri uri) {

        // The empty string is returned when the document id has no colon, while the getDataColumn
        // branch can return null.
        String result = "";
        if (String.valueOf(uri).contains("documents")) {
            // For example, an id such as "type:42" splits into "type" and "42", and "42" becomes
            // the _ID selection argument.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if (split.length < 2) {
                return result;
            }
            String selection;
            String[] selectionArgs;
            selection = MediaStore.Images.Media._ID + "=?";
            selectionArgs = new String[]{split[1]};

            String[] proj = {MediaStore.Images.Media.DATA};
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArgs, null);
            int columnIndex = cursor.getColumnIndex(proj[0]);
            if (cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);
            }
            cursor.close();

        } else {
            result = getDataColumn(context, uri);
        }

        return result;
    }
}
