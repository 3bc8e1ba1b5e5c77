package app.net.html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.jsoup.nodes.Document;

/**
 * RequestBase takes its own subtype as a parameter, so setters on Response or MultipartRequest
 * return that type and chains stay typed. Connection setters return this.
 */
public interface Connection {

    /**
     * Buildable request to execute.
     */
    interface RequestBase<T extends RequestBase<T>> {

        /**
         * Sets the connection url request is sent to.
         * @param url to set
         * @return this {@link RequestBase}
         */
        T setUrl(URL url);

        /**
         * Gets the connection url request is sent to.
         * @return the requested url
         */
        URL getUrl();

        /**
         * Returns the request headers
         * @return the headers
         */
        Map<String, String> getHeaders();

        /**
         * Gets a header value by name.
         * @param name the name of the header to get
         * @return the header value
         */
        String getHeader(String name);

        /**
         * Sets a header to issue the request with.
         * @param name the header name
         * @param value the header value
         * @return this request, for chaining
         */
        T setHeader(String name, String value);
    }

    /**
     * Http Response holding a {@link Document}.
     */
    interface Response extends RequestBase<Response> {

        /**
         * Parses response data to a {@link Document}.
         * @return {@link Document} parsed Html
         * @throws IOException on error
         */
        Document parse() throws IOException;
    }

    /**
     * HTTP request methods.
     */
    enum HttpMethod {
        /**
         * The flag says whether the method carries a request body: only POST, PUT and PATCH do.
         */
        GET(false),
        POST(true),
        PUT(true),
        DELETE(false),
        PATCH(true),
        HEAD(false),
        OPTIONS(false),
        TRACE(false);

        private final boolean bodyAllowed;

        HttpMethod(boolean body) {
            bodyAllowed = body;
        }

        public final boolean hasBody() {
            return bodyAllowed;
        }
    }

    /**
     * Buildable multipart request to execute.
     */
    interface MultipartRequest extends RequestBase<MultipartRequest> {

        /**
         * Gets an attachment multipart body to send.
         * @return a multipart body
         */
        String getBody();

        /**
         * Gets collection of attachments multipart data.
         * @return list of attachments
         */
        Collection<Attachment> getAttachments();

        /**
         * Gets the request body (or data) of the multipart request.
         * @return the request body
         */
        String getRequestBody();
    }

    /**
     * Attachment source for MultipartRequest.
     */
    interface Attachment {

        /**
         * Gets the post data / part key.
         * @return the data key
         */
        String getKey();

        /**
         * Gets the original filename of this attachment.
         * @return the filename
         */
        String getFileName();

        /**
         * Return true if this attachment has an input stream.
         * @return true if stream data exists
         */
        boolean hasInputStream();

        /**
         * Return the InputStream for the data attachment.
         * @return the attachment's input stream.
         */
        InputStream getInputStream();

        /**
         * Returns a string representation of this object.
         * @return the represented value as string
         */
        String value();
    }

    /**
     * Update the connection url.
     * @param url from where contents will be loaded
     * @return this Connection, for chaining
     */
    Connection setUrl(URL url);

    /**
     * The timeout is in milliseconds, as HtmlParser.fetch passes it. Returns this for chaining.
     */
    Connection setTimeout(int i);

    /**
     * Give the http user-agent header
     * @param userAgent the user-agent
     * @return this Connection, for chaining
     */
    Connection setUserAgent(String userAgent);

    /**
     * GET an HTML document from the request {@link #setUrl(URL) URL}.
     * @return an HTML document
     * @throws IOException on error
     */
    Document get() throws IOException;
}
