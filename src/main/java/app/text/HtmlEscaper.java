package app.text;

import app.translate.AggregateTranslator;
import app.translate.CharSequenceTranslator;
import app.translate.EntityTables;
import app.translate.LookupTranslator;

@Deprecated
public class HtmlEscaper {



    /**
     * Combines the basic and extended entity tables into one translator, and escape hands its
     * input straight to it.
     */
    @Deprecated
    public static final CharSequenceTranslator HTML_ESCAPER =
            new AggregateTranslator(new CharSequenceTranslator[] {
                    new LookupTranslator(EntityTables.basicEscapes()),
                    new LookupTranslator(EntityTables.extendedEscapes())});

    @Deprecated
    public static final String escape(final String input) {
        return HTML_ESCAPER.translate(input);
    }
}
