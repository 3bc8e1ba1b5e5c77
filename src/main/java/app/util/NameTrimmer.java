/*
 * Shortens a display title. It cuts at the first ".." or "…" found past position 0, then removes
 * one trailing period and the trailing ')' characters that have no matching '('.
 */
package app.util;

import androidx.annotation.NonNull;

/*
 * <p> 裁剪名称内容 </p>
 *
 */
public class NameTrimmer {

    public static String trimTitle(String title) {
        String newTitle = title;
        // title must not be null. A match at index 0 is ignored, so a title that starts with ".."
        // is kept whole.
        int index = title.indexOf("..");
        if (index > 0) {
            newTitle = title.substring(0, index);
        }
        // Searches the original title again, so a "…" cut replaces a ".." cut even when the "…"
        // comes later.
        index = title.indexOf("…");
        if (index > 0) {
            newTitle = title.substring(0, index);
        }
        newTitle = stripTrailingParens(newTitle);
        return newTitle;
    }

    private static String stripTrailingParens(@NonNull String text) {
        int nParens = 0;
        int nClosedCount = 0;
        int nOpenedCount = 0;
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        // The loop counts every ')' minus every '(' across the text, and separately the length of
        // the trailing run of ')'. For "Name (a))" the excess is 2 - 1 = 1 with a run of 2, so one
        // ')' is removed, giving "Name (a)"; that text balances, which ends the recursion.
        if (text.endsWith(")")) {
            boolean hasAllAhead = true;
            char[] chars = text.toCharArray();
            for (int i = chars.length - 1; i >= 0; --i) {
                char c = chars[i];
                if (c == ')') {
                    nParens++;
                    if (hasAllAhead) {
                        nOpenedCount++;
                    }
                } else {
                    hasAllAhead = false;
                }
                if (c == '(') {
                    nParens--;
                }
            }
            // if nParens is larger than 0, unmatched trailing ')' can be stripped away
            if (nParens > 0) {
                nClosedCount = Math.min(nParens, nOpenedCount);
                text = text.substring(0, text.length() - nClosedCount);
                text = stripTrailingParens(text);
            }
        }
        return text;
    }
}
