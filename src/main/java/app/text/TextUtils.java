package app.text;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text for the date fields of a signature.
 */
public final class TextUtils {
    private TextUtils() {
    }

    /**
     * The current date, in the pattern that the text's style declares as "date-format", else in
     * the medium date format of the default locale. The ids name the field being filled.
     */
    public static String formatText(String textId, String textStyle, String elementId) {
        String pattern = null;
        if (textStyle != null) {
            for (String declaration : textStyle.split(";")) {
                String[] pair = declaration.split(":", 2);
                if (pair.length == 2 && "date-format".equals(pair[0].trim())) {
                    pattern = pair[1].trim();
                }
            }
        }
        DateFormat format = pattern == null || pattern.isEmpty()
                ? DateFormat.getDateInstance(DateFormat.MEDIUM) : new SimpleDateFormat(pattern);
        return format.format(new Date());
    }
}
