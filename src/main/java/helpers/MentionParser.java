/*
 * parse finds the URL with MediaUtils.extractUrl, and a shared single-thread executor then fetches
 * and reads the page with jsoup, so previews are fetched one at a time in call order. Every
 * outcome, even finding no URL, reaches the callback through a Handler on the main looper, never
 * during the call itself. meta does the tag lookups that parse uses to fill each field of the
 * MediaInfo.
 */
package helpers;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.media2.MediaUtils;

/**
 * Makes the link preview of the first URL in a typed message: reads the page off the main thread
 * and hands its title, description, site and image back on the main thread.
 */
public class MentionParser {

    public interface ParseCallback {
        void onParseError();

        void onParsed(MediaUtils.MediaInfo parsedResult);
    }

    /**
     * One worker thread for all parses, so a slow page holds up every parse queued behind it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final int TIMEOUT_MS = 10000;

    /** The text without surrounding blanks; "" for none. */
    public static String normalize(String text) {
        return text == null ? "" : text.trim();
    }

    public static void parse(String text, ParseCallback callback) {
        final String url = MediaUtils.extractUrl(text);
        final Handler main = new Handler(Looper.getMainLooper());
        // Even with no URL the error is posted rather than called directly, so the callback always
        // runs later, on the main thread.
        if (TextUtils.isEmpty(url)) {
            main.post(callback::onParseError);
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                String address = url.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? url : "https://" + url;
                Document doc = Jsoup.connect(address).timeout(TIMEOUT_MS).followRedirects(true).get();
                MediaUtils.MediaInfo info = new MediaUtils.MediaInfo(url);
                String title = meta(doc, "og:title");
                info.setTitle(TextUtils.isEmpty(title) ? doc.title() : title);
                String description = meta(doc, "og:description");
                info.setDescription(TextUtils.isEmpty(description) ? meta(doc, "description") : description);
                info.setSite(meta(doc, "og:site_name"));
                Element image = doc.selectFirst("meta[property=og:image], meta[name=og:image]");
                // absUrl resolves a relative content value against the page's URL. A tag with no
                // usable content gives null.
                info.setImage(image == null || image.absUrl("content").isEmpty() ? null : image.absUrl("content"));
                info.setType(meta(doc, "og:type"));
                main.post(() -> callback.onParsed(info));
            } catch (Exception e) {
                // Any failure ends here as onParseError, whether it is a timeout after ten
                // seconds, a malformed address or an HTTP error status.
                main.post(callback::onParseError);
            }
        });
    }

    private static String meta(Document doc, String name) {
        // Matches the tag by either its property or its name attribute. A tag found without
        // content yields "" rather than null, and the TextUtils.isEmpty fallbacks in parse treat
        // the two alike.
        Element element = doc.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        return element == null ? null : element.attr("content");
    }
}
