/*
 * Reports the default locale's language and checks a language code against the fixed list of
 * supported ones.
 */
package locale;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The device language, and whether the app has its strings.
 */
public final class LanguageUtils {

    private static final List<String> SUPPORTED = Arrays.asList("en");

    private LanguageUtils() {
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean isLanguageSupported(String language) {
        // Case is ignored via Locale.ROOT, so "EN" becomes "en" and is supported; null is not.
        return language != null && SUPPORTED.contains(language.toLowerCase(Locale.ROOT));
    }
}
