/*
 * fetchPreview builds a GET request for the url and runs it on a shared OkHttp client. The
 * response body is read whole, the response is closed, and the text goes to parse, whose regex
 * lookups fill a UrlPreview or return null. Each branch of fetchPreview, whether bad input,
 * network failure or success, ends in a single deliver call, which posts the outcome to the main
 * looper. A null listener hears nothing.
 */
package util;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The link preview of a chat message: fetches the linked page and reads its title, description
 * and image from the page's Open Graph tags (the title tag when there is none). The result
 * reaches the listener on the main thread.
 */
public final class UrlPreviewHelper {

    /** The preview a message carries as JSON. */
    public static class UrlPreview {
        private String url;
        private String title;
        private String description;
        private String imageUrl;

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /** Hears the outcome of one fetch. */
    public interface PreviewListener {
        void onParseError();

        void onParsed(UrlPreview preview);
    }

    /**
     * One client and one main-thread Handler serve every fetch, so all calls share the client's
     * connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UrlPreviewHelper() {
    }

    /** An empty or unreachable url, or a page with neither title nor image, is a parse error. */
    public static void fetchPreview(final String url, final PreviewListener listener) {
        if (TextUtils.isEmpty(url)) {
            deliver(listener, null);
            return;
        }
        final Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            deliver(listener, null);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // A non-2xx status counts as failure, and the response is closed before delivering
                // so its connection is released.
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    deliver(listener, null);
                    return;
                }
                String html;
                try {
                    html = body.string();
                } catch (IOException e) {
                    response.close();
                    deliver(listener, null);
                    return;
                }
                response.close();
                deliver(listener, parse(url, html));
            }
        });
    }

    static UrlPreview parse(String url, String html) {
        UrlPreview preview = new UrlPreview();
        preview.url = url;
        preview.title = meta(html, "og:title");
        if (TextUtils.isEmpty(preview.title)) {
            // This match is reluctant and spans lines, so it takes the first title element. For
            // example, "<title>\n A &amp; B </title>" becomes "A & B" after trim and decode.
            Matcher m = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
            if (m.find()) {
                preview.title = decode(m.group(1).trim());
            }
        }
        preview.description = meta(html, "og:description");
        preview.imageUrl = meta(html, "og:image");
        // A page with only a description yields null, which deliver reports as onParseError.
        if (TextUtils.isEmpty(preview.title) && TextUtils.isEmpty(preview.imageUrl)) {
            return null;
        }
        return preview;
    }

    private static String meta(String html, String property) {
        // Takes the first meta tag whose property or name attribute equals the key, in either
        // quote style. Then content is searched only inside that tag's text, and the backreference
        // makes both quotes match; for example, <meta name="og:image" content="a.png"> gives
        // "a.png".
        Pattern tag = Pattern.compile("<meta[^>]+(?:property|name)\\s*=\\s*[\"']" + Pattern.quote(property) + "[\"'][^>]*>",
                Pattern.CASE_INSENSITIVE);
        Matcher m = tag.matcher(html);
        if (!m.find()) {
            return null;
        }
        Matcher content = Pattern.compile("content\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(m.group());
        return content.find() ? decode(content.group(2).trim()) : null;
    }

    private static String decode(String text) {
        // fromHtml turns entities into characters and drops tags, and toString discards the spans.
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    private static void deliver(final PreviewListener listener, final UrlPreview preview) {
        if (listener == null) {
            return;
        }
        // Posting means the listener is never called inline, even when fetchPreview fails at once
        // on the caller's thread.
        MAIN.post(() -> {
            if (preview == null) {
                listener.onParseError();
            } else {
                listener.onParsed(preview);
            }
        });
    }
}
