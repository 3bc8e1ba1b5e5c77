package app.media2;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Reads a Zoom join link (https://host/j/123456789?pwd=secret, or /w/ and /s/ in place of /j/)
 * into its host, meeting number and passcode. The answer comes to the callback before parse
 * returns.
 */
public final class ZoomUrlParser {

    public interface ParseCallback {
        void onParseSuccess(ParseResult result);

        void onParseError();
    }

    /** What a join link names; its fields are what MeetUtil sends on as JSON. */
    public static final class ParseResult {
        final String domain;
        final String meetingId;
        final String password;

        ParseResult(String domain, String meetingId, String password) {
            this.domain = domain;
            this.meetingId = meetingId;
            this.password = password;
        }

        @Override
        public String toString() {
            return "ParseResult{domain='" + domain + "', meetingId='" + meetingId + "'}";
        }
    }

    private ZoomUrlParser() {
    }

    /** A link with no host, or no meeting number after /j/, /w/ or /s/, is a parse error. */
    public static void parse(String url, ParseCallback callback) {
        ParseResult result = null;
        try {
            URI uri = new URI(url.trim());
            String host = uri.getHost();
            String path = uri.getPath();
            if (host != null && path != null) {
                String[] segments = path.split("/");
                for (int i = 0; i + 1 < segments.length; i++) {
                    String kind = segments[i];
                    String id = segments[i + 1];
                    if (("j".equals(kind) || "w".equals(kind) || "s".equals(kind)) && id.matches("\\d+")) {
                        result = new ParseResult(host, id, queryValue(uri.getRawQuery(), "pwd"));
                        break;
                    }
                }
            }
        } catch (URISyntaxException e) {
            result = null;
        }
        if (result != null) {
            callback.onParseSuccess(result);
        } else {
            callback.onParseError();
        }
    }

    private static String queryValue(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && key.equals(pair.substring(0, eq))) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
