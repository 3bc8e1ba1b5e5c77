package app.name;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Formats a person's name for a locale: given name first in most locales, family name first and
 * without spaces in Chinese, Japanese and Korean.
 */
public class PersonNameFormatter {
    private final Locale locale;
    private Name name;

    /**
     * The first four arguments are the parts of the initial name (prefix, given, family, suffix);
     * null leaves a part empty. setName replaces it.
     */
    public PersonNameFormatter(String prefix, String given, String family, String suffix, Locale locale) {
        this.name = new Name(prefix, given, null, family, suffix);
        this.locale = locale != null ? locale : Locale.getDefault();
    }

    public void setName(Name name) {
        this.name = name;
    }

    /**
     * The non-empty parts joined. With givenFirst the given and middle names come before the family
     * name, except in Chinese, Japanese and Korean, where the family name comes first with no
     * spaces. Prefix and suffix are kept only with withAffixes.
     */
    public String format(Name name, boolean givenFirst, boolean withAffixes) {
        Name n = name != null ? name : this.name;
        String language = locale.getLanguage();
        boolean cjk = "zh".equals(language) || "ja".equals(language) || "ko".equals(language);
        String[] parts;
        if (givenFirst && !cjk) {
            parts = new String[]{withAffixes ? n.prefix : null, n.given, n.middle, n.family,
                    withAffixes ? n.suffix : null};
        } else {
            parts = new String[]{withAffixes ? n.prefix : null, n.family, n.given, n.middle,
                    withAffixes ? n.suffix : null};
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0 && !cjk) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /**
     * The parts of a person's name; any of them may be null.
     */
    public static class Name {
        final String prefix;
        final String given;
        final String middle;
        final String family;
        final String suffix;

        public Name(String prefix, String given, String middle, String family, String suffix) {
            this.prefix = prefix;
            this.given = given;
            this.middle = middle;
            this.family = family;
            this.suffix = suffix;
        }
    }
}
