/*
 * IOException that keeps the HTTP status code and URL of a failed request, and also appends both
 * to the given message.
 */
package app.net.html;

import java.io.IOException;

public class HttpStatusException extends IOException {
    private final int statusCode;
    private final String url;

    public HttpStatusException(String message, int statusCode, String url) {
        super(message + ". Status=" + statusCode + ", URL=[" + url + "]");
        this.statusCode = statusCode;
        this.url = url;
    }
}
