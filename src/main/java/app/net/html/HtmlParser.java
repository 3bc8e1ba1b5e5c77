/*
 * Static helpers that parse HTML with Jsoup from files, streams or strings, or obtain a Connection
 * from ConnectionFactory. fetch builds a connection for a URL, applies the timeout, then performs
 * a GET.
 */
package app.net.html;

import net.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Entry points for connecting to and parsing HTML documents.
 */
public class HtmlParser {

    public static Connection connect(String url) {
        return ConnectionFactory.createConnection(url);
    }

    public static Document parseFile(File in, String charsetName, String baseUri) throws IOException {
        return Jsoup.parse(in, charsetName, baseUri);
    }

    public static Document parseInputStream(InputStream in, String charsetName, String baseUri) throws IOException {
        return Jsoup.parse(in, charsetName, baseUri);
    }

    public static Document parse(String html){
        return Jsoup.parse(html, "");
    }

    /**
     * url serves as the base URI for resolving relative links in the parsed document.
     */
    public static Document parseWithBaseUri(String html, String url){
        return Jsoup.parse(html, url);
    }

    /**
     * The timeout is set before get, because get is the call that performs the request.
     */
    public static Document fetch(URL url, int timeoutInMillis) throws IOException {
        Connection connection = ConnectionFactory.createConnection(url);
        connection.setTimeout(timeoutInMillis);
        return connection.get();
    }
}
