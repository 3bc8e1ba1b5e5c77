package net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import app.net.html.Connection;

/**
 * Creates the Connections that HtmlParser hands out: each one fetches its URL over HTTP with jsoup
 * and parses the answer as an HTML document.
 */
public final class ConnectionFactory {

    private ConnectionFactory() {
    }

    public static Connection createConnection(String url) {
        try {
            return createConnection(new URL(url));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Malformed URL: " + url, e);
        }
    }

    public static Connection createConnection(URL url) {
        return new HttpConnection().setUrl(url);
    }

    /** A connection that keeps its settings until get runs the request. */
    private static final class HttpConnection implements Connection {
        private URL url;
        private Integer timeout;
        private String userAgent;

        @Override
        public Connection setUrl(URL url) {
            this.url = url;
            return this;
        }

        @Override
        public Connection setTimeout(int i) {
            this.timeout = i;
            return this;
        }

        @Override
        public Connection setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public Document get() throws IOException {
            org.jsoup.Connection connection = Jsoup.connect(url.toString());
            if (timeout != null) {
                connection.timeout(timeout);
            }
            if (userAgent != null) {
                connection.userAgent(userAgent);
            }
            return connection.get();
        }
    }
}
