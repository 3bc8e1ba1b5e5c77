package app.media2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.interactor.AppContext;
import com.belrazo.util.Log;

/**
 * Writes a picked contact out as a vCard file, so that it can be uploaded like any other file.
 */
public final class VCardExporter {

    private VCardExporter() {
    }

    /**
     * Exports the contact that the picker's uri names to "name.vcf" in the cache and returns its
     * path; null when the contact can't be read.
     */
    public static String exportContactFromUri(Context context, Uri contactUri) {
        if (context == null || contactUri == null) {
            return null;
        }
        String lookupKey = null;
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                lookupKey = cursor.getString(0);
                name = cursor.getString(1);
            }
        } catch (RuntimeException e) {
            Log.e("VCardExporter", "exportContactFromUri: " + contactUri, e);
        }
        if (TextUtils.isEmpty(lookupKey)) {
            return null;
        }
        if (TextUtils.isEmpty(name)) {
            name = "contact";
        }
        Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        File file = new File(AppContext.getCacheDirPath(), name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".vcf");
        try (InputStream in = context.getContentResolver().openInputStream(vcardUri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getPath();
        } catch (IOException | RuntimeException e) {
            Log.e("VCardExporter", "exportContactFromUri: " + contactUri, e);
            return null;
        }
    }

    /**
     * Saves the card to "name.vcf" in the cache and opens it with the contacts app, which offers
     * to add it; nothing happens when the file can't be written.
     */
    public static void shareVCard(android.app.Activity activity, ezvcard.VCard vCard) {
        if (activity == null || vCard == null) {
            return;
        }
        String name = vCard.getFormattedName() != null ? vCard.getFormattedName().getValue() : null;
        if (TextUtils.isEmpty(name)) {
            name = "contact";
        }
        File file = new File(AppContext.getCacheDirPath(), name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".vcf");
        try (OutputStream out = new FileOutputStream(file)) {
            ezvcard.Ezvcard.write(vCard).go(out);
        } catch (IOException e) {
            Log.e("VCardExporter", "shareVCard: " + file, e);
            return;
        }
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriHelper.getUriForFile(activity, file), "text/x-vcard");
        intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
