package util.net;

import connect.ConnectionApi;

import java.net.CookieManager;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP requests that CookieHelper adds cookies to and stores response cookies from.
 */
final class HttpConnector {

    private HttpConnector() {
    }

    /** A request to a URL, with its own cookies and the cookie store it shares with later requests. */
    static class MultipartRequest implements ConnectionApi.Request {
        final URL url;
        private final Map<String, String> cookies = new LinkedHashMap<>();
        private final CookieManager cookieManager;

        MultipartRequest(URL url, CookieManager cookieManager) {
            this.url = url;
            this.cookieManager = cookieManager;
        }

        @Override
        public Map<String, String> cookies() {
            return cookies;
        }

        CookieManager cookieManager() {
            return cookieManager;
        }
    }
}
