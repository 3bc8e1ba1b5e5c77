/*
 * Builds the Cookie and Cookie2 request headers for a connection from the request's own cookies
 * merged with what its cookie manager holds for the URL, and stores response headers back into
 * that manager. toUri wraps URISyntaxException in MalformedURLException, so both entry points only
 * throw IOException. addCookieHeaders belongs before the request is sent and storeHeaders after
 * headers come back.
 */
package util.net;

import connect.ConnectionApi;

import app.text.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CookieHelper {

  /**
   * Given to the cookie manager as the request headers; it is empty and unmodifiable, so the
   * lookup depends on the URI alone.
   */
  private static final Map<String, List<String>> EMPTY_HEADERS = Collections.unmodifiableMap(
      new HashMap<>());

  static void addCookieHeaders(final HttpConnector.MultipartRequest request,
      final HttpURLConnection connection) throws IOException {

    // A LinkedHashSet keeps the request's own pairs first and drops exact duplicates. For example,
    // a request pair a=1 plus stored values "a=1" and "b=2" give "a=1; b=2".
    final Set<String> cookie = toCookiePairs(request);
    Set<String> cookie2 = null;

    final URI uri = toUri(request.url);
    final Map<String, List<String>> normalHeaders = request.cookieManager().get(uri, EMPTY_HEADERS);
    for (Map.Entry<String, List<String>> entry : normalHeaders.entrySet()) {
      final List<String> value = entry.getValue();
      // Null or empty lists are skipped so no blank header is written.
      if (value == null || value.size() == 0) continue;
      final String key = entry.getKey();
      if ("Cookie".equals(key)) {
        cookie.addAll(value);
      } else if ("Cookie2".equals(key)) {
        // Cookie2 values go into an unordered HashSet, so their joined order is not kept.
        cookie2 = new HashSet<>();
        cookie2.addAll(value);
      }
    }
    if (cookie.size() > 0) {
      connection.addRequestProperty("Cookie", StringUtils.join(cookie, "; "));
    }
    if (cookie2 != null && cookie2.size() > 0) {
      connection.addRequestProperty("Cookie2", StringUtils.join(cookie2, "; "));
    }
  }

  static URI toUri(final URL url) throws IOException {
    try {
      return url.toURI();
    } catch (URISyntaxException e) {
      final MalformedURLException m = new MalformedURLException(e.getMessage());
      m.initCause(e);
      throw m;
    }
  }

  private static LinkedHashSet<String> toCookiePairs(final ConnectionApi.Request request) {
    final LinkedHashSet<String> pairs = new LinkedHashSet<>();
    for (Map.Entry<String, String> entry : request.cookies().entrySet()) {
      // Names and values are joined as given, with no encoding.
      pairs.add(entry.getKey() + '=' + entry.getValue());
    }
    return pairs;
  }

  static void storeHeaders(final HttpConnector.MultipartRequest request, final URL url,
      final Map<String, List<String>> headers) throws IOException {
    final URI uri = toUri(url);
    // Hands the whole header map to the cookie manager, which picks out the headers it handles for
    // this URI.
    request.cookieManager().put(uri, headers);
  }
}
