package app.media2;


import app.interactor.MyProfileInteractorImpl;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class UrlUtils {

    private static final Pattern URL_PATTERN = Pattern.compile("^((https|http)?://)?(([0-9]{1,3}\\.){3}[0-9]{1,3}|([0-9a-z_!~*'()-]+\\.)*([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\.[a-z]{2,6})(:[0-9]{1,5})?((/?)|(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$", Pattern.CASE_INSENSITIVE);

    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[_a-zA-Z0-9\\-']+(\\.[_a-zA-Z0-9\\-']+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");

    /**
     * 用于去除空白值
     * @param val the original value
     * @return if null or blank return "" or return the original value
     */
    public static String emptyIfNull(String val) {
        // Whitespace-only input also becomes "". Other input is returned untrimmed.
        return isBlank(val) ? "" : val;
    }

    /**
     * 获取服务器地址
     * @return 去掉 http https 前缀的服务器地址
     */
    private static String getServerHost() {
        String serverHost = app.interactor.AppContext.getInstance().getBaseUrl();

        // Only the scheme is removed; any port or path in the server URL stays.
        int index = serverHost.indexOf("://");
        if (index >= 0) {
            serverHost = serverHost.substring(index + "://".length());
        }
        return serverHost;
    }

    public static String getUsernameFromEmail(String email){
        if (!TextUtils.isEmpty(email)) {
            String[] emailSegs = email.split("@");
            // Exactly one '@' is required. "a@b" gives "a", while "a@b@c" and "a@" give "",
            // because split drops the trailing empty segment.
            if (emailSegs != null && emailSegs.length == 2) {
                return emailSegs[0];
            }
        }
        return "";
    }


    public static String getLastPathSegment(String path) {
        if (path == null) {
            return null;
        }

        final int lastSlashIndex = lastSlashIndex(path);
        // With no slash the whole string is returned, and with a trailing slash it returns "".
        // Example: "a/b/c.jpg" gives "c.jpg".
        return path.substring(lastSlashIndex + 1);
    }

    /**
     * 将Bytes按指定编码解析为string
     * @param data the given data
     * @param offset the offset of the data to be parsed
     * @param length the length to be parsed
     * @param charset the charset to decode
     * @return the parsed string
     */
    public static String decodeString(final byte[] data, final int offset, final int length, final String charset) {
        if (data == null) {
            throw new IllegalArgumentException("Parameter may not be null");
        }
        if (charset == null || charset.isEmpty()) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }
        try {
            return new String(data, offset, length, charset);
        } catch (final UnsupportedEncodingException e) {
            // An unknown charset falls back to the platform default charset instead of failing. An
            // offset or length outside data still throws.
            return new String(data, offset, length);
        }
    }

    public static int lastSlashIndex(String uri) {
        if (uri == null) {
            return -1;
        }

        return uri.lastIndexOf("/");
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 检查是否为视图链接
     * @param url the url to be check
     * @return match the regex or not
     */
    private static boolean isViewUrl(String url) {
        // The token after the view marker must be 50 to 60 letters or digits. The pattern is
        // rebuilt from the current server host on each call.
        String regex = "^((https|http)://)?"
                + getServerHost()
                + "(/[a-zA-Z0-9]*)?(/#view|/#/view|/v)/[a-zA-Z0-9]{50,60}$";
        return Pattern.compile(regex).matcher(url).matches();
    }

    /**
     * 用于检查是否为网址连接
     * @param url the url to be check
     * @return match the regex or not
     */
    public static boolean isUrl(String url) {
        // url must be non-null. The scheme is optional, and the host is either a dotted
        // four-number form or a domain with a 2 to 6 letter top level.
        return URL_PATTERN.matcher(url).matches();
    }

    /**
     * 检查是否为会议链接
     * @param url the url to be check
     * @return match the regex or not
     */
    private static boolean isMeetingUrl(String url) {
        final String serverHost = getServerHost();
        // Three meeting forms are matched: 9 to 15 digits right after the host, a 23 to 40
        // character scheduled id, or anything after a room marker.
        final String regFreeMeet = "^((https|http)://)?" + serverHost + "/\\d{9,15}$";
        final String regScheduledMeet = "^((https|http)://)?"
                + serverHost
                + "(/[a-zA-Z0-9]*)?(/#meet|/#/meet)/[a-zA-Z0-9]{23,40}$";

        final String regRoomMeet = "^((https|http)://)?" + serverHost + "(/[a-zA-Z0-9]*)?(/#room|/#/room|/room)/.*";
        final boolean matchesFree = Pattern.compile(regFreeMeet).matcher(url).matches();
        final boolean matchesScheduled = Pattern.compile(regScheduledMeet).matcher(url).matches();
        final boolean matchesRoom = Pattern.compile(regRoomMeet).matcher(url).matches();
        return matchesFree || matchesScheduled || matchesRoom;
    }

    /**
     * 用于判断是否为电子邮件
     * @param email the email to be check
     * @return match the regex or not
     */
    public static boolean isEmail(String email) {
        if (isBlank(email)) {
            return false;
        }

        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * 用于判断是否为Web URL连接
     * <li>非 Email 地址</li>
     * <li>非 视图连接</li>
     * <li>非 会议连接</li>
     * @param url the url to be check
     * @return if match the web url pattern
     */
    public static boolean isWebUrl(String url) {
        // Email, view and meeting links are excluded even when they match the generic URL pattern.
        return isUrl(url) && !isEmail(url) && !isViewUrl(url) && !isMeetingUrl(url);
    }

    /** A shared web page link, kept as a URL file (the form the chat presenter asks). */
    public static boolean isShortcutUrl(String url) {
        return isWebUrl(url);
    }
}
