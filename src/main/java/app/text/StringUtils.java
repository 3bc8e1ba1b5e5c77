/*
 * Small string helpers: an empty check, a substring search that ignores case, a join, and blank
 * and email tests handed on to UrlUtils.
 */
package app.text;

@Deprecated
public class StringUtils {

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }


    /**
     * Despite its name, the match ignores case, because regionMatches is called with ignoreCase
     * true, so "Hello" contains "ELL". An empty search string gives true for any non-null text. A
     * search string longer than the text makes endLimit zero or negative, so the result is false.
     */
    public static boolean contains(final CharSequence cs, final CharSequence searchChars) {
        if (cs == null || searchChars == null) {
            return false;
        }
        final int searchLen = searchChars.length();
        final int endLimit = cs.length() - searchLen + 1;
        for (int i = 0; i < endLimit; i++) {
            if (CharSequenceUtils.regionMatches(cs, true, i, searchChars, 0, searchLen)) {
                return true;
            }
        }
        return false;
    }

    /** Null, empty or whitespace only (UrlUtils.isBlank). */
    public static boolean isBlank(String str) {
        return app.media2.UrlUtils.isBlank(str);
    }

    /** An email address (UrlUtils.isEmail). */
    public static boolean isEmail(String email) {
        return app.media2.UrlUtils.isEmail(email);
    }

    /** The items' texts, in order, with the separator between them. */
    public static String join(final Iterable<?> items, final String separator) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(item);
        }
        return sb.toString();
    }
}
