package app.text;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.interactor.AppContext;
import app.res.R;

/**
 * The replacements that turn a typed message into the rich (HTML) text that is sent with it: each
 * key is a regular expression, each value its replacement, applied in order. They are read from
 * the string array text_replacements, whose items are "pattern" and "replacement" in turn.
 */
public final class TextReplacements {

    private static Map<String, String> replacements;

    private TextReplacements() {
    }

    public static synchronized Map<String, String> getReplacements() {
        if (replacements == null) {
            Map<String, String> map = new LinkedHashMap<>();
            String[] items = AppContext.getAppContext().getResources().getStringArray(R.array.text_replacements);
            for (int i = 0; i + 1 < items.length; i += 2) {
                map.put(items[i], items[i + 1]);
            }
            replacements = Collections.unmodifiableMap(map);
        }
        return replacements;
    }
}
