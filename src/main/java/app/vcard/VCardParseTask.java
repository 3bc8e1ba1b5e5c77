package app.vcard;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Parses the first contact card of a downloaded vCard file (the path is the task's argument) off
 * the main thread and hands it to the callback; null when the file holds no card or can't be read.
 * A large file is parsed as a stream; a small one is read whole first.
 */
public class VCardParseTask extends AsyncTask<String, Void, VCard> {

    public interface Callback {
        void onParsed(VCard card);
    }

    private final boolean large;
    private final Callback callback;

    public VCardParseTask(boolean large, Callback callback) {
        this.large = large;
        this.callback = callback;
    }

    @Override
    protected VCard doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null) {
            return null;
        }
        try {
            File file = new File(paths[0]);
            if (large) {
                try (InputStream in = new FileInputStream(file)) {
                    return Ezvcard.parse(in).first();
                }
            }
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return Ezvcard.parse(text).first();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(VCard card) {
        if (callback != null) {
            callback.onParsed(card);
        }
    }
}
