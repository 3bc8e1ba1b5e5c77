package app.util;

import android.text.TextUtils;

import app.model2.Group2;

/**
 * Helpers for the names shown for users and groups.
 */
public final class CharUtil {

    private CharUtil() {
    }

    /** True for a Chinese, Japanese or Korean character, whose names put the last name first. */
    public static boolean isCjkChar(char c) {
        Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL;
    }

    /**
     * The label of a person: first and last name (the last name first, with no space, when it
     * starts with a CJK character), or else the name, the email, the phone number, in that order;
     * "" when all are empty. The result is trimmed.
     */
    public static String joinDisplayName(String firstName, String lastName, String email,
                                         String phoneNumber, String name) {
        String result;
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(firstName)) {
                result = lastName;
            } else if (TextUtils.isEmpty(lastName)) {
                result = firstName;
            } else if (isCjkChar(lastName.charAt(0))) {
                result = lastName + firstName;
            } else {
                result = firstName + " " + lastName;
            }
        } else if (!TextUtils.isEmpty(name)) {
            result = name;
        } else if (!TextUtils.isEmpty(email)) {
            result = email;
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            result = phoneNumber;
        } else {
            result = "";
        }
        return result.trim();
    }

    /** The name of the group; "" without a group or a name. */
    public static String getDisplayName(Group2 group) {
        String name = group != null ? group.getName() : null;
        return name != null ? name : "";
    }

    /** The upper-cased first letters of the first two words of the text; "" for an empty text. */
    public static String getInitials(String text) {
        StringBuilder initials = new StringBuilder();
        if (text != null) {
            for (String word : text.trim().split("\\s+")) {
                if (!word.isEmpty() && initials.length() < 2) {
                    initials.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                }
            }
        }
        return initials.toString();
    }

    /** The initials of the group's name. */
    public static String getInitials(Group2 group) {
        return getInitials(getDisplayName(group));
    }
}
